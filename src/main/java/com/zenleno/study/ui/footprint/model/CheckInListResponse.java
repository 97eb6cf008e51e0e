/*
 * Paged list of cloud check-ins: status code and message wrap a data block with total count, page
 * number, page size and the items on that page.
 */
package com.zenleno.study.ui.footprint.model;

import java.util.List;

/**
 * 云端打卡列表响应模型。
 */
public class CheckInListResponse {

    public int code;
    public String message;
    public CheckInListData data;

    public static class CheckInListData {
        public int total;
        public int page;
        public int pageSize;
        public List<CheckInItem> list;
    }

    /**
     * One check-in with its text, time, type, route and spot names and ids, coordinates, and a
     * list of images with their pixel sizes.
     */
    public static class CheckInItem {
        public long id;
        public String title;
        public String content;
        public String checkInTime;
        public String checkInType;
        public String routeName;
        public String spotName;
        public int routeId;
        public int spotId;
        public double latitude;
        public double longitude;
        public List<CheckInImage> images;
    }

    public static class CheckInImage {
        public String url;
        public int width;
        public int height;
    }
}
