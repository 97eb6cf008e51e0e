/*
 * Holds a parsed profile reply: a numeric code plus the profile fields nested under data.
 */
package com.zenleno.study.ui.mine.model;

public class UserProfileResponse {
    public int code;
    public UserProfileData data;

    public static class UserProfileData {
        public String nickname;
        public String gender;
        public String birthday;
        public String bio;
        public String avatarUrl;
    }
}
