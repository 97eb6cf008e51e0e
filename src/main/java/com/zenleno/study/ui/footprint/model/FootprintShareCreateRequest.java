/*
 * Request body for creating an H5 share page of a check-in, with feeling text, image URLs and a
 * flag asking for an AI-written feeling.
 */
package com.zenleno.study.ui.footprint.model;

import java.util.List;

/**
 * 足迹分享 H5 创建请求。
 */
public class FootprintShareCreateRequest {

    public Integer checkInRecordId;
    public String routeName;
    public String spotName;
    public String feeling;
    public List<String> imageUrls;
    public boolean generateAiFeeling;
}
