/*
 * Creates or refreshes the app's token session by calling the app-auth endpoints with its own
 * OkHttpClient, outside Retrofit and the main client's interceptors. That client has no
 * authenticator, so a 401 from an auth call does not re-enter session renewal. authenticate() is
 * the entry point: under a lock shared by all instances it reads the stored session, chooses
 * between a refresh and a new session, falls back on 401/403, and saves a valid result in
 * AppAuthTokenStore.
 */
package com.zenleno.study.data.remote;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenleno.study.data.config.AppEnvironment;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class AppAuthCoordinator {

    /**
     * Static, so coordinators created by separate ApiClient rebuilds still serialize session
     * changes against each other.
     */
    private static final Object SESSION_LOCK = new Object();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Context appContext;
    private final OkHttpClient authClient;
    private final Gson gson = new Gson();

    AppAuthCoordinator(Context context) {
        appContext = context.getApplicationContext();
        authClient = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .proxy(null)
                .build();
    }

    /**
     * Returns a usable access token, or null. failedAccessToken is the token the server just
     * rejected; a different non-empty stored token means another thread already renewed the
     * session. Example: threads A and B both get 401 with token T; A refreshes to U and saves it;
     * B then enters, sees U differs from T and returns U without a network call.
     */
    String authenticate(String failedAccessToken) {
        synchronized (SESSION_LOCK) {
            String installationId = InstallationIdStore.getOrCreate(appContext);
            String baseUrl = AppEnvironment.getApiBaseUrl(appContext);
            AppAuthTokenStore.Session current = AppAuthTokenStore.get(appContext, installationId, baseUrl);
            // 其他线程已经换到新令牌时直接复用
            if (current != null && !TextUtils.isEmpty(current.accessToken)
                    && !TextUtils.equals(current.accessToken, failedAccessToken)) {
                return current.accessToken;
            }

            // With no stored session there is nothing to refresh, so a session is created;
            // otherwise the stored refresh token is used.
            AuthCallResult result = current == null
                    ? createSession(baseUrl, installationId)
                    : refresh(baseUrl, installationId, current.refreshToken);
            // A failed refresh becomes a new-session attempt only on 401/403; a status of 0 or any
            // other status returns null and leaves the stored session in place.
            if (current != null && !result.isSuccessful()) {
                if (!result.isCredentialRejected()) return null;
                AppAuthTokenStore.clear(appContext);
                result = createSession(baseUrl, installationId);
            }
            // 安装 ID 本身被拒绝时换一个新的安装 ID 重新建立会话
            if (!result.isSuccessful() && result.isCredentialRejected()) {
                installationId = InstallationIdStore.replace(appContext);
                AppAuthTokenStore.clear(appContext);
                result = createSession(baseUrl, installationId);
            }
            if (!result.isSuccessful()) return null;
            // Saved under the installation ID actually used, which may be the one just replaced,
            // so the next get() with the new ID matches.
            AppAuthTokenStore.save(appContext, installationId, baseUrl, result.data);
            return result.data.accessToken;
        }
    }

    private AuthCallResult createSession(String baseUrl, String installationId) {
        return execute(baseUrl, "app-auth/session", installationId, "{}");
    }

    private AuthCallResult refresh(String baseUrl, String installationId, String refreshToken) {
        String body = gson.toJson(new RefreshRequest(refreshToken));
        return execute(baseUrl, "app-auth/refresh", installationId, body);
    }

    /**
     * Builds a POST with device headers, a fresh UUID as X-Request-ID and the installation ID, and
     * maps every outcome to an AuthCallResult: status 0 for an unparseable URL or a thrown
     * exception, the HTTP status otherwise. A 200 whose payload lacks either token yields
     * failure(200), which is neither successful nor credential-rejected, so authenticate() returns
     * null for it.
     */
    private AuthCallResult execute(String baseUrl, String path, String installationId, String jsonBody) {
        // Resolving a relative path keeps the base path only when it ends with a slash: /api/v1/
        // plus app-auth/session gives /api/v1/app-auth/session, while /api/v1 would have its v1
        // segment replaced.
        HttpUrl base = HttpUrl.parse(ensureTrailingSlash(baseUrl));
        HttpUrl url = base == null ? null : base.resolve(path);
        if (url == null) return AuthCallResult.failure(0);

        String requestId = UUID.randomUUID().toString();
        Request request = AppDeviceHeaders.apply(appContext, new Request.Builder())
                .url(url)
                .header("X-Request-ID", requestId)
                .header("X-Installation-ID", installationId)
                .post(RequestBody.create(jsonBody, JSON))
                .build();

        try (Response response = authClient.newCall(request).execute()) {
            // The server's X-Request-ID is preferred when present, with the locally generated ID
            // as fallback; successful calls are recorded with an empty message.
            NetworkDiagnostics.record(response.header("X-Request-ID", requestId), response.code(),
                    url.encodedPath(), response.isSuccessful() ? "" : response.message());
            if (!response.isSuccessful() || response.body() == null) {
                return AuthCallResult.failure(response.code());
            }
            // The body is parsed inside try-with-resources, so the response is closed afterwards;
            // a Gson parse error is a RuntimeException and ends in the catch as status 0.
            AppAuthSessionResponse payload = gson.fromJson(response.body().charStream(), AppAuthSessionResponse.class);
            return isValid(payload == null ? null : payload.data)
                    ? AuthCallResult.success(payload.data)
                    : AuthCallResult.failure(response.code());
        } catch (IOException | RuntimeException exception) {
            NetworkDiagnostics.record(requestId, 0, url.encodedPath(), exception.getMessage());
            return AuthCallResult.failure(0);
        }
    }

    private boolean isValid(AppAuthSessionResponse.SessionData data) {
        return data != null && !TextUtils.isEmpty(data.accessToken) && !TextUtils.isEmpty(data.refreshToken);
    }

    /**
     * Uses the same empty-value default and slash rule as ApiClient, so auth calls and API calls
     * resolve against the same base.
     */
    private String ensureTrailingSlash(String value) {
        if (TextUtils.isEmpty(value)) return "http://10.0.2.2:3001/api/v1/";
        return value.endsWith("/") ? value : value + "/";
    }

    /**
     * Gson serializes this as a JSON object whose only key is refreshToken.
     */
    private static final class RefreshRequest {
        final String refreshToken;

        RefreshRequest(String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }

    /**
     * Success is defined by data being present, not by statusCode; statusCode 0 means no HTTP
     * status was obtained.
     */
    private static final class AuthCallResult {
        final int statusCode;
        final AppAuthSessionResponse.SessionData data;

        private AuthCallResult(int statusCode, AppAuthSessionResponse.SessionData data) {
            this.statusCode = statusCode;
            this.data = data;
        }

        static AuthCallResult success(AppAuthSessionResponse.SessionData data) {
            return new AuthCallResult(200, data);
        }

        static AuthCallResult failure(int statusCode) {
            return new AuthCallResult(statusCode, null);
        }

        boolean isSuccessful() {
            return data != null;
        }

        /**
         * 401 and 403 are the only statuses that lead authenticate() to clear the session and try
         * again.
         */
        boolean isCredentialRejected() {
            return statusCode == 401 || statusCode == 403;
        }
    }
}
