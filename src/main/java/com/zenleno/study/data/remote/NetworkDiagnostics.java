/*
 * Remembers the request ID, HTTP status, path and error of the most recent network call in static
 * volatile fields. record writes them and the getters read them back. Null inputs are stored as
 * empty strings.
 */
package com.zenleno.study.data.remote;

public final class NetworkDiagnostics {
    private static volatile String lastRequestId = "";
    /**
     * Stays 0 until the first record, and is set to 0 when a call got no response.
     */
    private static volatile int lastStatusCode;
    private static volatile String lastPath = "";
    private static volatile String lastError = "";

    private NetworkDiagnostics() {
    }

    static void record(String requestId, int statusCode, String path, String error) {
        lastRequestId = requestId == null ? "" : requestId;
        lastStatusCode = statusCode;
        lastPath = path == null ? "" : path;
        lastError = error == null ? "" : error;
    }

    public static String getLastRequestId() {
        return lastRequestId;
    }

    public static int getLastStatusCode() {
        return lastStatusCode;
    }

    public static String getLastPath() {
        return lastPath;
    }

    public static String getLastError() {
        return lastError;
    }
}
