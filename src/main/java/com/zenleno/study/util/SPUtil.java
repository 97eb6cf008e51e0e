package com.zenleno.study.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and small saved values, all in one SharedPreferences file.
 */
public final class SPUtil {

    private static final String PREFERENCES_NAME = "study_preferences";

    private SPUtil() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return preferences(context).getFloat(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        preferences(context).edit().putFloat(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
