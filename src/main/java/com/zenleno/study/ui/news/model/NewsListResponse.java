/*
 * Holds one page of a news list reply as public mutable fields: a status code and message around
 * the items plus the total, page and pageSize counters.
 */
package com.zenleno.study.ui.news.model;

import java.util.List;

/**
 * 新闻列表接口响应实体。
 */
public class NewsListResponse {

    public int code;
    public String message;
    public NewsListData data;

    public static class NewsListData {
        public List<NewsItem> list;
        public int total;
        public int page;
        public int pageSize;
    }

    /**
     * Both boolean flags are false when left unset.
     */
    public static class NewsItem {
        public int id;
        public String title;
        public String coverUrl;
        public String h5Url;
        public String contentType;
        public boolean isTop;
        public boolean isVideo;
        public String publishDate;
        public String summary;
    }
}
