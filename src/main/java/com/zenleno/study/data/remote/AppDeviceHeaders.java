/*
 * Adds platform, device and app build headers to an OkHttp request builder; AppAuthCoordinator
 * applies them to its auth calls.
 */
package com.zenleno.study.data.remote;

import android.content.Context;
import android.os.Build;

import com.zenleno.study.BuildConfig;

import okhttp3.Request;

/**
 * App 请求身份头。
 */
final class AppDeviceHeaders {

    private AppDeviceHeaders() {
    }

    /** 添加客户端平台、设备和版本头。 */
    static Request.Builder apply(Context context, Request.Builder builder) {
        if (builder == null) {
            return null;
        }
        return builder.header("X-App-Platform", "android")
                .header("X-Device-Brand", normalize(Build.BRAND))
                .header("X-Device-Model", normalize(Build.MODEL))
                .header("X-OS-Version", normalize(Build.VERSION.RELEASE))
                .header("X-App-Version", BuildConfig.VERSION_NAME)
                .header("X-App-Build", String.valueOf(BuildConfig.VERSION_CODE));
    }

    /**
     * Collapses each run of whitespace to one space and trims, e.g. "Model  X " becomes "Model X";
     * null becomes an empty header value.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return value.replaceAll("\\s+", " ").trim();
    }
}
