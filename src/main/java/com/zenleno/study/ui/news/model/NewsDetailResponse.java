/*
 * Holds a news detail reply as public mutable fields: a status code and message around a data
 * object whose body is an ordered list of content blocks.
 */
package com.zenleno.study.ui.news.model;

import java.util.List;

/**
 * 新闻详情接口响应实体。
 */
public class NewsDetailResponse {

    public int code;
    public String message;
    public NewsDetailData data;

    public static class NewsDetailData {
        public int id;
        public String title;
        public String coverUrl;
        public String h5Url;
        public String publishDate;
        public String summary;
        public String contentType;
        public List<ContentBlock> contentBlocks;
    }

    /**
     * Any field left unset stays null.
     */
    public static class ContentBlock {
        public String type;
        public String content;
        public String url;
        public String caption;
        public String posterUrl;
    }
}
