/*
 * Upload result envelope with code and message, plus the stored image's id, URLs, MIME type and
 * size.
 */
package com.zenleno.study.ui.checkin.model;

public class CheckInImageUploadResponse {

    public int code;
    public String message;
    public UploadData data;

    public static class UploadData {
        public String id;
        public String relativeUrl;
        public String url;
        public String mimeType;
        public long size;
    }
}
