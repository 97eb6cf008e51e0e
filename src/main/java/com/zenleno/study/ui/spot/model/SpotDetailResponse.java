/*
 * Response model for a spot's detail screen: a status code plus a SpotDetail payload. The
 * payload's content blocks and their nested place sections implement the DetailBlockRenderer Block
 * and PlaceSection interfaces. Each getter returns its public field unchanged, so null fields and
 * lists reach the renderer as null. This lets the renderer draw this model without depending on
 * its concrete classes.
 */
package com.zenleno.study.ui.spot.model;

import com.zenleno.study.widget.DetailBlockRenderer;

import java.util.List;

public class SpotDetailResponse {
    public int code;
    public SpotDetail data;

    public static class SpotDetail {
        public int id;
        public int routeId;
        public String routeName;
        public String name;
        public String pinyin;
        public String address;
        public String subtitle;
        public String titleBackground;
        public String checkInType;
        public double latitude;
        public double longitude;
        public int driveMinutes;
        public String distanceText;
        /**
         * Blocks appear in list order and may hold a tree of PlaceSection nodes through their
         * sections field.
         */
        public List<ContentBlock> contentBlocks;
        public List<String> tags;
    }

    /**
     * Exposes a block's fields through the renderer's Block contract, with only isBold computed
     * rather than stored.
     */
    public static class ContentBlock implements DetailBlockRenderer.Block {
        public String type;
        public String title;
        public String content;
        public String url;
        public String caption;
        public String icon;
        public String image;
        public List<String> items;
        public List<PlaceSection> sections;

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
        public String getImage() {
            return image;
        }

        @Override
        public List<String> getItems() {
            return items;
        }

        @Override
        public List<PlaceSection> getSections() {
            return sections;
        }

        /**
         * No field backs this flag, so no block from this model is ever rendered bold.
         */
        @Override
        public boolean isBold() {
            return false;
        }
    }

    /**
     * The renderer interface is written fully qualified because this nested class shares its
     * simple name and would otherwise shadow it.
     */
    public static class PlaceSection implements DetailBlockRenderer.PlaceSection {
        public String title;
        public String content;
        public String icon;
        public String image;
        public String caption;
        public List<String> items;
        /**
         * Sections of the same type make the structure recursive to any depth the data provides.
         */
        public List<PlaceSection> subsections;

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public String getIcon() {
            return icon;
        }

        @Override
        public String getImage() {
            return image;
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public List<String> getItems() {
            return items;
        }

        @Override
        public List<PlaceSection> getSubsections() {
            return subsections;
        }
    }

}
