/*
 * Holds a parsed spot-list reply: a status code and a list of spots, each with name, type,
 * address, coordinates, route, fence radius and image links.
 */
package com.zenleno.study.ui.map.model;

import java.util.List;

public class SpotListResponse {
    public int code;
    public List<SpotItem> data;

    public static class SpotItem {
        public int id;
        public String name;
        public String type;
        public String address;
        public double latitude;
        public double longitude;
        public int routeId;
        public String routeName;
        public int fenceRadius;
        public List<String> images;
    }
}
