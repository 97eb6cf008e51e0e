/*
 * Location-check result envelope with code and message, plus the matched route and spot, the
 * measured distance and the allowed radius.
 */
package com.zenleno.study.ui.checkin.model;

public class CheckInLocationValidationResponse {

    public int code;
    public String message;
    public ValidationData data;

    public static class ValidationData {
        public String routeName;
        public int routeId;
        public String spotName;
        public int spotId;
        public int distanceMeters;
        public int allowedRadius;
    }
}
