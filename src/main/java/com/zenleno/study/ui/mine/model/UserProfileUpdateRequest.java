/*
 * Carries the five profile fields (nickname, gender, birthday, bio, avatar URL) sent in a profile
 * update.
 */
package com.zenleno.study.ui.mine.model;

public class UserProfileUpdateRequest {
    public String nickname;
    public String gender;
    public String birthday;
    public String bio;
    public String avatarUrl;
}
