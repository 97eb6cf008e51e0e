/*
 * Plain data holder for the home screen response: a code and a data block with a banner, carousel
 * entries and two route-card lists that the home adapters render.
 */
package com.zenleno.study.ui.home.model;

import java.util.List;

public class HomeResponse {
    public int code;
    public HomeData data;

    public static class HomeData {
        public BannerData banner;

        public List<CarouselItem> carousel;

        public List<RouteCardItem> hotRoutes;

        public List<RouteCardItem> recommendRoutes;
    }

    public static class BannerData {
        public String title;

        public String subtitle;

        public String description;

        public String imageUrl;
    }

    public static class CarouselItem {
        public int id;

        public String imageUrl;

        public int routeId;

        public String title;

        public String description;
    }

    public static class RouteCardItem {
        public int routeId;

        public int id;

        public String title;

        public String name;

        public String coverUrl;

        public String description;

        /**
         * Falls back to id when routeId is not positive, so routeId 0 with id 7 gives 7; when both
         * are non-positive, the adapters treat the result as no route.
         */
        public int effectiveRouteId() {
            return routeId > 0 ? routeId : id;
        }
    }
}
