/*
 * Holds an immutable description of a failed data load and turns it into user-facing text. The
 * constructor maps a null type to UNKNOWN and null strings to empty ones, so getters never return
 * null and toDiagnosticMessage can test requestId.isEmpty() directly.
 */
package com.zenleno.study.data.result;

/**
 * 数据加载失败详情。
 */
public final class DataError {

    private final DataErrorType type;
    private final int statusCode;
    private final String message;
    private final String requestId;
    private final String path;

    public DataError(DataErrorType type, int statusCode, String message, String requestId, String path) {
        this.type = type == null ? DataErrorType.UNKNOWN : type;
        this.statusCode = statusCode;
        this.message = safe(message);
        this.requestId = safe(requestId);
        this.path = safe(path);
    }

    public DataErrorType getType() {
        return type;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getPath() {
        return path;
    }

    /**
     * 转成面向用户的诊断文案，有请求 ID 时附在末尾。
     */
    public String toDiagnosticMessage() {
        String detail;
        switch (type) {
            case HTTP:
                // A status of zero or less is left out of the text: HTTP with 503 reads
                // "服务请求失败（HTTP 503）", while HTTP with 0 gives the plain message.
                detail = statusCode > 0 ? "服务请求失败（HTTP " + statusCode + "）" : "服务请求失败";
                break;
            case NETWORK:
                detail = "网络连接失败";
                break;
            case EMPTY_BODY:
                detail = "服务返回了空数据";
                break;
            case LOCAL_DATA:
                detail = "本地数据读取失败";
                break;
            // Reached by UNKNOWN, which also replaces a null type.
            default:
                detail = "数据加载失败";
                break;
        }

        // An empty request ID adds no suffix.
        return requestId.isEmpty() ? detail : detail + "，请求 ID：" + requestId;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
