/*
 * Response to a single check-in detail request: status code and message around one check-in item
 * of the same shape used in the list response.
 */
package com.zenleno.study.ui.footprint.model;

/**
 * 打卡详情接口响应模型。
 */
public class CheckInDetailResponse {
    public int code;
    public String message;
    public CheckInListResponse.CheckInItem data;
}
