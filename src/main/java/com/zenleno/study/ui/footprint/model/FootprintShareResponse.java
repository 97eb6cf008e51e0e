/*
 * Response to creating a share page: status code and message around the saved share data.
 */
package com.zenleno.study.ui.footprint.model;

import java.util.List;

/**
 * 足迹分享 H5 创建响应。
 */
public class FootprintShareResponse {

    public int code;
    public String message;
    public ShareData data;

    /**
     * Saved share content, including whether the feeling came from AI, the slug, the H5 URL and
     * its view count.
     */
    public static class ShareData {
        public int id;
        public String title;
        public String routeName;
        public String spotName;
        public String feeling;
        public List<String> imageUrls;
        public boolean generatedByAi;
        public String createdAt;
        public String slug;
        public String h5Url;
        public int h5ViewCount;
    }
}
