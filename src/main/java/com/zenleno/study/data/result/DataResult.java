/*
 * Wraps a repository result as data plus an optional DataError, built only through the static
 * factories. Success means no error. A fallback carries both data and the error that caused it, so
 * isSuccess is false while hasData is true.
 */
package com.zenleno.study.data.result;

/**
 * Keeps repository-level success, fallback, and failure semantics explicit.
 */
public final class DataResult<T> {

    private final T data;
    private final DataError error;
    private final boolean fallback;

    private DataResult(T data, DataError error, boolean fallback) {
        this.data = data;
        this.error = error;
        this.fallback = fallback;
    }

    public static <T> DataResult<T> success(T data) {
        return new DataResult<>(data, null, false);
    }

    public static <T> DataResult<T> failure(DataError error) {
        return new DataResult<>(null, error, false);
    }

    public static <T> DataResult<T> fallback(T data, DataError error) {
        return new DataResult<>(data, error, true);
    }

    /**
     * Null data becomes a LOCAL_DATA failure with status 0 and an empty request ID, so its
     * diagnostic text has neither an HTTP code nor an ID suffix.
     */
    public static <T> DataResult<T> local(T data, String path) {
        if (data != null) {
            return success(data);
        }
        return failure(new DataError(DataErrorType.LOCAL_DATA, 0, "Local data is unavailable", "", path));
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isFallback() {
        return fallback;
    }

    public boolean hasData() {
        return data != null;
    }

    public T getData() {
        return data;
    }

    public DataError getError() {
        return error;
    }
}
