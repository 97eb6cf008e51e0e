package com.zenleno.study.data.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenleno.study.BuildConfig;

/**
 * Resolves the API base URL from {@link BuildConfig#API_BASE_URL}.
 */
public final class AppEnvironment {

    private static final String SP_KEY_API_BASE_URL = "app_api_base_url";

    private AppEnvironment() {
    }

    @NonNull
    public static String defaultApiBaseUrl() {
        return BuildConfig.API_BASE_URL;
    }

    @NonNull
    public static String getApiBaseUrl(@NonNull Context context) {
        // The context is ignored, so this always returns the build-time constant, the same as
        // defaultApiBaseUrl.
        return BuildConfig.API_BASE_URL;
    }

    /**
     * Overrides of the API base URL are not supported; this does nothing.
     */
    public static void setApiBaseUrl(@NonNull Context context, @Nullable String baseUrl) {
    }

    public static void clearApiBaseUrl(@NonNull Context context) {
        // Delegates to setApiBaseUrl, so clearing has no effect either.
        setApiBaseUrl(context, "");
    }
}
