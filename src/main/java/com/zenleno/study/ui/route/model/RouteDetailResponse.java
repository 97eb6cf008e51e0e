/*
 * Plain data holder for a route detail reply: a status code plus a route with its cover images,
 * spot tabs, per-spot stages and content blocks. Its block objects also serve directly as input to
 * the shared detail block renderer.
 */
package com.zenleno.study.ui.route.model;

import com.zenleno.study.widget.DetailBlockRenderer;

import java.util.List;

public class RouteDetailResponse {
    public int code;
    public RouteDetail data;

    public static class RouteDetail {
        public int id;
        public String name;
        public boolean hasAncientKnowledge;
        public String headerBackground;
        public String titleBackground;
        public List<String> coverImages;
        public List<SpotTab> spots;
        public List<Stage> stages;
        public List<ContentBlock> contentBlocks;
    }

    public static class SpotTab {
        public int id;
        public String name;
        public String image;
    }

    public static class Stage {
        public int spotId;
        public String title;
        public List<ContentBlock> contentBlocks;
    }

    /**
     * The renderer reads these fields straight through the getters below, so a block's type
     * string, text fields, item list and bold flag reach it unchanged.
     */
    public static class ContentBlock implements DetailBlockRenderer.Block {
        public String type;
        public String title;
        public String content;
        public String url;
        public String caption;
        public String icon;
        public List<String> images;
        public List<String> items;
        public boolean bold;

        /**
         * getImage and getSections always return null, so route blocks hand the renderer no single
         * image and no place sections, only the plain fields.
         */
        @Override
        public String getImage() {
            return null;
        }

        @Override
        public List<? extends DetailBlockRenderer.PlaceSection> getSections() {
            return null;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getIcon() {
            return icon;
        }

        @Override
        public List<String> getItems() {
            return items;
        }

        @Override
        public boolean isBold() {
            return bold;
        }
    }
}
