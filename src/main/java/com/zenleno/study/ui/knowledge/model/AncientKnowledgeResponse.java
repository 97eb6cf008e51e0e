/*
 * Public-field holders for a response: an int code plus one item with a title, a header background
 * and a list of sections, each with a number, title, paragraphs, images and two layout strings.
 */
package com.zenleno.study.ui.knowledge.model;

import java.util.List;

public class AncientKnowledgeResponse {
    public int code;
    public AncientKnowledge data;

    public static class AncientKnowledge {
        public String title;
        public String headerBackground;
        public List<Section> sections;
    }

    public static class Section {
        public String number;
        public String title;
        public List<String> paragraphs;
        public List<ImageItem> images;
        public String imageLayout;
        public String imagePosition;
    }

    public static class ImageItem {
        public String url;
        /**
         * A boxed Float, so it can be left null when no width is given.
         */
        public Float width;
        public String caption;
    }
}
