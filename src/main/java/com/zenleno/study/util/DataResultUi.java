/*
 * Turns a DataResult into user-facing diagnostic text. A null result or a result without an error
 * yields the caller's fallback.
 */
package com.zenleno.study.util;

import com.zenleno.study.data.result.DataError;
import com.zenleno.study.data.result.DataResult;

/**
 * Unified mapping from DataResult to UI diagnostic text.
 */
public final class DataResultUi {

    private DataResultUi() {
    }

    public static String errorMessage(DataResult<?> result, String fallback) {
        DataError error = result == null ? null : result.getError();
        return error == null ? fallback : error.toDiagnosticMessage();
    }

    /**
     * A fixed Chinese prefix saying the network failed and local cache is shown; with a null or
     * error-free result, the appended detail is "".
     */
    public static String fallbackMessage(DataResult<?> result) {
        return "网络异常，当前显示本地缓存。" + errorMessage(result, "");
    }
}
