/*
 * Persists one auth session in a private SharedPreferences file: the tokens, the expiry time,
 * account fields, and the installation ID and base URL it was issued for. get() returns the
 * session only when both of these match the caller's current values, and otherwise wipes the file,
 * so switching server or installation forces a new session. Every accessor is static synchronized
 * on the class, so reads and writes in this process do not interleave.
 */
package com.zenleno.study.data.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

final class AppAuthTokenStore {

    private static final String PREFS_NAME = "app_auth_session";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_API_BASE_URL = "api_base_url";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_ACCESS_EXPIRES_AT = "access_expires_at";
    private static final String KEY_AUTHENTICATED = "authenticated";
    private static final String KEY_ACCOUNT_NICKNAME = "account_nickname";
    private static final String KEY_ACCOUNT_AVATAR = "account_avatar";
    private static final String KEY_PHONE_MASKED = "phone_masked";

    private AppAuthTokenStore() {
    }

    /**
     * Returns null when the stored installation ID or normalized base URL differs (the file is
     * then cleared) or when either token is empty. Example: the stored base ends in /api/v1/ and
     * the caller passes it without the slash; normalizeBaseUrl adds the slash, so the session
     * still matches.
     */
    static synchronized Session get(Context context, String installationId, String baseUrl) {
        SharedPreferences preferences = preferences(context);
        String storedInstallationId = preferences.getString(KEY_INSTALLATION_ID, "");
        String storedBaseUrl = preferences.getString(KEY_API_BASE_URL, "");
        // 安装 ID 或服务端地址变了，旧会话作废
        if (!TextUtils.equals(storedInstallationId, installationId)
                || !TextUtils.equals(storedBaseUrl, normalizeBaseUrl(baseUrl))) {
            clear(context);
            return null;
        }
        String accessToken = preferences.getString(KEY_ACCESS_TOKEN, "");
        String refreshToken = preferences.getString(KEY_REFRESH_TOKEN, "");
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) return null;
        return new Session(installationId, storedBaseUrl, accessToken, refreshToken,
                preferences.getLong(KEY_ACCESS_EXPIRES_AT, 0L));
    }

    static synchronized void save(Context context, String installationId,
                                  String baseUrl, AppAuthSessionResponse.SessionData data) {
        // Stored as absolute wall-clock milliseconds, with negative lifetimes clamped to 0; e.g.
        // expiresInSeconds 3600 saved at time t gives t + 3,600,000.
        long expiresAt = System.currentTimeMillis() + Math.max(0L, data.expiresInSeconds) * 1000L;
        // commit() writes to disk before returning; account fields fall back to empty strings when
        // the reply has no account.
        preferences(context).edit()
                .putString(KEY_INSTALLATION_ID, installationId)
                .putString(KEY_API_BASE_URL, normalizeBaseUrl(baseUrl))
                .putString(KEY_ACCESS_TOKEN, data.accessToken)
                .putString(KEY_REFRESH_TOKEN, data.refreshToken)
                .putLong(KEY_ACCESS_EXPIRES_AT, expiresAt)
                .putBoolean(KEY_AUTHENTICATED, data.account != null && data.account.authenticated)
                .putString(KEY_ACCOUNT_NICKNAME, data.account == null ? "" : data.account.nickname)
                .putString(KEY_ACCOUNT_AVATAR, data.account == null ? "" : data.account.avatarUrl)
                .putString(KEY_PHONE_MASKED, data.account == null ? "" : data.account.phoneNumberMasked)
                .commit();
    }

    /**
     * Removes every key, including installation ID and base URL, so a later get() finds a mismatch
     * and returns null.
     */
    static synchronized void clear(Context context) {
        preferences(context).edit().clear().commit();
    }

    /**
     * Reads only the saved account fields, without the installation ID and base URL check that
     * get() performs; it returns false and empty strings when nothing is stored.
     */
    static synchronized AppLoginState loginState(Context context) {
        SharedPreferences preferences = preferences(context);
        return new AppLoginState(
                preferences.getBoolean(KEY_AUTHENTICATED, false),
                preferences.getString(KEY_ACCOUNT_NICKNAME, ""),
                preferences.getString(KEY_ACCOUNT_AVATAR, ""),
                preferences.getString(KEY_PHONE_MASKED, ""));
    }

    /**
     * Also skips get()'s identity check, and returns an empty string when no refresh token is
     * stored.
     */
    static synchronized String refreshToken(Context context) {
        return preferences(context).getString(KEY_REFRESH_TOKEN, "");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Trims and appends a missing slash so stored and requested URLs compare equal either way,
     * e.g. " host/api/v1" becomes "host/api/v1/"; null or empty gives "".
     */
    private static String normalizeBaseUrl(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) return "";
        String value = baseUrl.trim();
        return value.endsWith("/") ? value : value + "/";
    }

    /**
     * Snapshot of the stored values at the time of get(); a later save does not change it.
     */
    static final class Session {
        final String installationId;
        final String apiBaseUrl;
        final String accessToken;
        final String refreshToken;
        final long accessExpiresAt;

        Session(String installationId, String apiBaseUrl, String accessToken,
                String refreshToken, long accessExpiresAt) {
            this.installationId = installationId;
            this.apiBaseUrl = apiBaseUrl;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.accessExpiresAt = accessExpiresAt;
        }
    }
}
