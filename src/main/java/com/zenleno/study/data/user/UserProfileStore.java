/*
 * Stores the profile's nickname, gender, birthday, bio and avatar address as separate strings
 * through SPUtil, and rebuilds a profile object from them. All reads and writes use the
 * application context. The nickname and bio use string resources as defaults, while the other
 * fields default to empty strings.
 */
package com.zenleno.study.data.user;

import android.content.Context;
import android.text.TextUtils;

import com.zenleno.study.R;
import com.zenleno.study.ui.mine.model.UserProfileResponse;
import com.zenleno.study.util.SPUtil;

/**
 * Caches the user profile fields locally.
 */
public final class UserProfileStore {

    private static final String SP_KEY_PROFILE_AVATAR_URI = "profile_avatar_uri";
    private static final String SP_KEY_PROFILE_NICKNAME = "profile_nickname";
    private static final String SP_KEY_PROFILE_GENDER = "profile_gender";
    private static final String SP_KEY_PROFILE_BIRTHDAY = "profile_birthday";
    private static final String SP_KEY_PROFILE_BIO = "profile_bio";

    private UserProfileStore() {
    }

    /**
     * Builds a response marked with code 200 around the cached fields. No network request is
     * involved.
     */
    public static UserProfileResponse getCachedProfile(Context context) {
        UserProfileResponse response = new UserProfileResponse();
        response.code = 200;
        response.data = getCachedData(context);
        return response;
    }

    public static UserProfileResponse.UserProfileData getCachedData(Context context) {
        Context appContext = context.getApplicationContext();
        UserProfileResponse.UserProfileData data = new UserProfileResponse.UserProfileData();
        data.nickname = SPUtil.getString(appContext, SP_KEY_PROFILE_NICKNAME, appContext.getString(R.string.default_nickname));
        data.gender = SPUtil.getString(appContext, SP_KEY_PROFILE_GENDER, "");
        data.birthday = SPUtil.getString(appContext, SP_KEY_PROFILE_BIRTHDAY, "");
        data.bio = SPUtil.getString(appContext, SP_KEY_PROFILE_BIO, appContext.getString(R.string.default_signature));
        data.avatarUrl = SPUtil.getString(appContext, SP_KEY_PROFILE_AVATAR_URI, "");
        // Whatever SPUtil returned, an empty bio is replaced by the default signature. No field
        // but the bio gets this check, so only the bio is sure to be non-empty here.
        if (TextUtils.isEmpty(data.bio)) {
            data.bio = appContext.getString(R.string.default_signature);
        }
        return data;
    }

    /**
     * A null profile writes nothing. Otherwise all five keys are written on each save, with null
     * fields replaced by their defaults.
     */
    public static void saveProfile(Context context, UserProfileResponse.UserProfileData data) {
        if (data == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Null nickname and bio are stored as the default resource strings. Empty strings are
        // stored as given.
        SPUtil.putString(appContext, SP_KEY_PROFILE_NICKNAME, safeValue(data.nickname,
                appContext.getString(R.string.default_nickname)));
        SPUtil.putString(appContext, SP_KEY_PROFILE_GENDER, safeValue(data.gender, ""));
        SPUtil.putString(appContext, SP_KEY_PROFILE_BIRTHDAY, safeValue(data.birthday, ""));
        SPUtil.putString(appContext, SP_KEY_PROFILE_BIO, safeValue(data.bio,
                appContext.getString(R.string.default_signature)));
        SPUtil.putString(appContext, SP_KEY_PROFILE_AVATAR_URI, safeValue(data.avatarUrl, ""));
    }

    /**
     * Replaces only null. An empty string passes through unchanged.
     */
    private static String safeValue(String value, String fallback) {
        return value == null ? fallback : value;
    }
}
