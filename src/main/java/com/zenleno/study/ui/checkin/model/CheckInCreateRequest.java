/*
 * Request body fields for creating a check-in: spot, route, uploaded image URLs, coordinates, type
 * and time.
 */
package com.zenleno.study.ui.checkin.model;

import java.util.List;

public class CheckInCreateRequest {

    public String title;
    public String content;
    public String spotName;
    public Integer spotId;
    public String routeName;
    public Integer routeId;
    public List<String> imageUrls;
    public Double latitude;
    public Double longitude;
    public String checkInType;
    public String checkInTime;
}
