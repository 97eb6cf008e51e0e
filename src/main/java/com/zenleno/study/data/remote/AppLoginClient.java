/*
 * Calls the app's authentication and configuration endpoints over HTTP and turns each reply into a
 * small immutable result object. Network and parsing failures are caught and become failure
 * results rather than exceptions. Every endpoint is resolved against the base URL from
 * AppEnvironment, and every request gets device headers from AppDeviceHeaders plus a fresh
 * X-Request-ID; the POST calls also send the installation ID. The three login calls and logout
 * share execute, which saves a valid session through AppAuthTokenStore and returns the stored
 * login state. Calls use OkHttp's blocking execute, so they must run off the main thread.
 */
package com.zenleno.study.data.remote;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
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

public final class AppLoginClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Context appContext;
    /**
     * This client has no interceptors or authenticator, so each method sets its own headers.
     * Connecting, reading and writing are each capped at 12 seconds.
     */
    private final OkHttpClient client;
    private final Gson gson = new Gson();

    public AppLoginClient(Context context) {
        appContext = context.getApplicationContext();
        client = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .proxy(null)
                .build();
    }

    /**
     * Reads the saved session state with no network call; it is static, so it needs no client
     * instance.
     */
    public static AppLoginState state(Context context) {
        return AppAuthTokenStore.loginState(context.getApplicationContext());
    }

    /**
     * GETs which login methods the server allows by reading data.mobile.available,
     * data.sms.available and data.wechat.available. A missing object or flag counts as false, so a
     * successful reply with no data disables all three. Any failure instead reports all three as
     * available.
     */
    public LoginProvidersResult getLoginProviders() {
        HttpUrl endpoint = resolve("app-auth/providers");
        if (endpoint == null) {
            return LoginProvidersResult.failure("接口地址无效");
        }
        String requestId = UUID.randomUUID().toString();
        Request request = AppDeviceHeaders.apply(appContext, new Request.Builder())
                .url(endpoint)
                .header("X-Request-ID", requestId)
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status or an empty body is a failure, and readError takes its message from
            // the server's error body.
            if (!response.isSuccessful() || response.body() == null) {
                return LoginProvidersResult.failure(readError(response));
            }
            // Malformed JSON, or a data member that is not an object, throws a RuntimeException
            // that the catch below turns into a failure.
            JsonObject root = gson.fromJson(response.body().charStream(), JsonObject.class);
            JsonObject data = root == null ? null : root.getAsJsonObject("data");
            return LoginProvidersResult.success(
                    available(data, "mobile"),
                    available(data, "sms"),
                    available(data, "wechat")
            );
        } catch (IOException | RuntimeException exception) {
            return LoginProvidersResult.failure("登录方式读取失败，请稍后重试");
        }
    }

    /**
     * Fetches the configuration version and an optional announcement. Unlike the other calls, a
     * failure here carries no message and yields version 0 with the announcement disabled.
     */
    public AppConfigurationResult getAppConfiguration() {
        HttpUrl endpoint = resolve("app-config");
        if (endpoint == null) {
            return AppConfigurationResult.failure();
        }
        String requestId = UUID.randomUUID().toString();
        Request request = AppDeviceHeaders.apply(appContext, new Request.Builder())
                .url(endpoint)
                .header("X-Request-ID", requestId)
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return AppConfigurationResult.failure();
            }
            JsonObject root = gson.fromJson(response.body().charStream(), JsonObject.class);
            JsonObject data = root == null ? null : root.getAsJsonObject("data");
            JsonObject announcement = data == null ? null : data.getAsJsonObject("announcement");
            // A missing version reads as 0, and a missing announcement reads as disabled with an
            // empty title and message. A version that is not a number throws and ends in
            // failure().
            return AppConfigurationResult.success(
                    data != null && data.has("version") ? data.get("version").getAsInt() : 0,
                    booleanValue(announcement, "enabled"),
                    string(announcement, "title"),
                    string(announcement, "message")
            );
        } catch (IOException | RuntimeException exception) {
            return AppConfigurationResult.failure();
        }
    }

    /**
     * Exchanges a token for a session; json() sends a null token as an empty string.
     */
    public LoginResult loginWithMobile(String token) {
        return execute("app-auth/mobile", json("token", token));
    }

    /**
     * Asks the server to send a verification code to phoneNumber and returns how long to wait
     * before another request is allowed.
     */
    public SmsCodeResult sendSmsCode(String phoneNumber) {
        HttpUrl base = HttpUrl.parse(ensureTrailingSlash(AppEnvironment.getApiBaseUrl(appContext)));
        HttpUrl endpoint = base == null ? null : base.resolve("app-auth/sms/send");
        if (endpoint == null) {
            return SmsCodeResult.failure("接口地址无效");
        }
        String requestId = UUID.randomUUID().toString();
        String installationId = InstallationIdStore.getOrCreate(appContext);
        Request request = AppDeviceHeaders.apply(appContext, new Request.Builder())
                .url(endpoint)
                .header("X-Request-ID", requestId)
                .header("X-Installation-ID", installationId)
                .post(RequestBody.create(json("phoneNumber", phoneNumber), JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return SmsCodeResult.failure(readError(response));
            }
            JsonObject root = gson.fromJson(response.body().charStream(), JsonObject.class);
            JsonObject data = root == null ? null : root.getAsJsonObject("data");
            // Defaults to 60 seconds when the server omits the field, and Math.max keeps it at
            // least 1: a reply of 0 or -5 becomes 1, while 90 stays 90.
            int retryAfterSeconds = data != null && data.has("retryAfterSeconds")
                    ? data.get("retryAfterSeconds").getAsInt()
                    : 60;
            return SmsCodeResult.success(Math.max(1, retryAfterSeconds));
        } catch (IOException | RuntimeException exception) {
            return SmsCodeResult.failure("网络连接失败，请稍后重试");
        }
    }

    /**
     * Builds the body by hand instead of with json(), so a null phone number or code is not
     * replaced by an empty string.
     */
    public LoginResult loginWithSmsCode(String phoneNumber, String code) {
        JsonObject payload = new JsonObject();
        payload.addProperty("phoneNumber", phoneNumber);
        payload.addProperty("code", code);
        return execute("app-auth/sms/login", gson.toJson(payload));
    }

    /**
     * POSTs an empty JSON object to get the three values that one-click mobile authentication
     * needs.
     */
    public MobileAuthConfigResult getMobileAuthConfig() {
        HttpUrl base = HttpUrl.parse(ensureTrailingSlash(AppEnvironment.getApiBaseUrl(appContext)));
        HttpUrl endpoint = base == null ? null : base.resolve("app-auth/mobile/token");
        if (endpoint == null) {
            return MobileAuthConfigResult.failure("接口地址无效");
        }
        String requestId = UUID.randomUUID().toString();
        String installationId = InstallationIdStore.getOrCreate(appContext);
        Request request = AppDeviceHeaders.apply(appContext, new Request.Builder())
                .url(endpoint)
                .header("X-Request-ID", requestId)
                .header("X-Installation-ID", installationId)
                .post(RequestBody.create("{}", JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return MobileAuthConfigResult.failure(readError(response));
            }
            JsonObject root = gson.fromJson(response.body().charStream(), JsonObject.class);
            JsonObject data = root == null ? null : root.getAsJsonObject("data");
            String authToken = string(data, "authToken");
            String schemeCode = string(data, "schemeCode");
            String sceneId = string(data, "sceneId");
            // All three values must be non-empty, so a reply missing any of them is rejected
            // rather than passed on partly filled.
            if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(schemeCode) || TextUtils.isEmpty(sceneId)) {
                return MobileAuthConfigResult.failure("手机号认证配置无效");
            }
            return MobileAuthConfigResult.success(authToken, schemeCode, sceneId);
        } catch (IOException | RuntimeException exception) {
            return MobileAuthConfigResult.failure("网络连接失败，请稍后重试");
        }
    }

    public LoginResult loginWithWechat(String code) {
        return execute("app-auth/wechat", json("code", code));
    }

    /**
     * With no stored refresh token, returns a failure and sends nothing. Otherwise the request
     * goes through execute, so its reply is handled like a login reply: it succeeds only if it
     * carries a session with both tokens, and that session is then saved.
     */
    public LoginResult logout() {
        String refreshToken = AppAuthTokenStore.refreshToken(appContext);
        if (TextUtils.isEmpty(refreshToken)) {
            return LoginResult.failure("当前没有可退出的登录会话");
        }
        return execute("app-auth/logout", json("refreshToken", refreshToken));
    }

    /**
     * Shared POST path for login and logout: resolves path against the base URL and sends body as
     * JSON. A 2xx reply whose session has both tokens is saved, and the new login state is
     * returned.
     */
    private LoginResult execute(String path, String body) {
        // The base URL and installation ID are read once and reused, so the values sent with the
        // request are the same ones stored with the session.
        String baseUrl = AppEnvironment.getApiBaseUrl(appContext);
        String installationId = InstallationIdStore.getOrCreate(appContext);
        HttpUrl base = HttpUrl.parse(ensureTrailingSlash(baseUrl));
        HttpUrl endpoint = base == null ? null : base.resolve(path);
        if (endpoint == null) {
            return LoginResult.failure("接口地址无效");
        }
        String requestId = UUID.randomUUID().toString();
        Request request = AppDeviceHeaders.apply(appContext, new Request.Builder())
                .url(endpoint)
                .header("X-Request-ID", requestId)
                .header("X-Installation-ID", installationId)
                .post(RequestBody.create(body, JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return LoginResult.failure(readError(response));
            }
            AppAuthSessionResponse envelope = gson.fromJson(
                    response.body().charStream(),
                    AppAuthSessionResponse.class
            );
            // The session is checked before saving, so a reply without an access or refresh token
            // leaves the stored session untouched.
            if (!isValid(envelope == null ? null : envelope.data)) {
                return LoginResult.failure("服务端返回的登录会话无效");
            }
            AppAuthTokenStore.save(appContext, installationId, baseUrl, envelope.data);
            // The returned state is read back from the store after saving, not built from the
            // reply.
            return LoginResult.success(AppAuthTokenStore.loginState(appContext));
        } catch (IOException | RuntimeException exception) {
            return LoginResult.failure("网络连接失败，请稍后重试");
        }
    }

    /**
     * Builds a failure message from the server's message field if there is one, otherwise from a
     * fixed text, with a separate text for status 503. A response body can be read only once, so
     * this must be its only reader.
     */
    private String readError(Response response) {
        try {
            if (response.body() == null) {
                return "登录失败，请稍后重试";
            }
            JsonObject error = gson.fromJson(response.body().charStream(), JsonObject.class);
            if (error != null && error.has("message")) {
                return error.get("message").getAsString();
            }
        } catch (RuntimeException ignored) {
            // Unparseable error bodies fall back to the default message.
        }
        // Reached when the body is not JSON, has no message, or its message is not a string.
        return response.code() == 503
                ? "登录服务尚未完成配置"
                : "登录失败，请稍后重试";
    }

    /**
     * Serializes a one-property object; null becomes an empty string so the field is always
     * present.
     */
    private String json(String name, String value) {
        JsonObject payload = new JsonObject();
        payload.addProperty(name, value == null ? "" : value);
        return gson.toJson(payload);
    }

    /**
     * A missing object or field reads as an empty string. A field holding JSON null or an object
     * throws, and callers catch that as a failure.
     */
    private String string(JsonObject object, String name) {
        return object == null || !object.has(name) ? "" : object.get(name).getAsString();
    }

    private boolean isValid(AppAuthSessionResponse.SessionData session) {
        return session != null
                && !TextUtils.isEmpty(session.accessToken)
                && !TextUtils.isEmpty(session.refreshToken);
    }

    /**
     * HttpUrl.resolve replaces the last path segment of the base, so the slash matters. With base
     * path /api, app-auth/wechat resolves to /app-auth/wechat; with /api/ it resolves to
     * /api/app-auth/wechat. The value must not be null.
     */
    private String ensureTrailingSlash(String value) {
        return value.endsWith("/") ? value : value + "/";
    }

    /**
     * Returns null when the configured base URL cannot be parsed; callers turn that into the
     * invalid-address failure.
     */
    private HttpUrl resolve(String path) {
        HttpUrl base = HttpUrl.parse(ensureTrailingSlash(AppEnvironment.getApiBaseUrl(appContext)));
        return base == null ? null : base.resolve(path);
    }

    /**
     * Reads data.<method>.available; a missing method object or flag gives false.
     */
    private boolean available(JsonObject data, String method) {
        return booleanValue(data == null ? null : data.getAsJsonObject(method), "available");
    }

    private boolean booleanValue(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).getAsBoolean();
    }

    /**
     * Outcome of a login or logout call. On success, state holds the stored login state and
     * message is empty; on failure, state is null and message explains why.
     */
    public static final class LoginResult {
        public final boolean success;
        public final AppLoginState state;
        public final String message;

        private LoginResult(boolean success, AppLoginState state, String message) {
            this.success = success;
            this.state = state;
            this.message = message;
        }

        static LoginResult success(AppLoginState state) {
            return new LoginResult(true, state, "");
        }

        static LoginResult failure(String message) {
            return new LoginResult(false, null, message);
        }
    }

    public static final class LoginProvidersResult {
        public final boolean success;
        /**
         * Set from data.mobile.available in getLoginProviders.
         */
        public final boolean oneClickAvailable;
        public final boolean smsAvailable;
        public final boolean wechatAvailable;
        public final String message;

        private LoginProvidersResult(boolean success, boolean oneClickAvailable, boolean smsAvailable, boolean wechatAvailable, String message) {
            this.success = success;
            this.oneClickAvailable = oneClickAvailable;
            this.smsAvailable = smsAvailable;
            this.wechatAvailable = wechatAvailable;
            this.message = message;
        }

        static LoginProvidersResult success(boolean oneClickAvailable, boolean smsAvailable, boolean wechatAvailable) {
            return new LoginProvidersResult(true, oneClickAvailable, smsAvailable, wechatAvailable, "");
        }

        static LoginProvidersResult failure(String message) {
            // 未知状态默认展示完整登录选项。
            return new LoginProvidersResult(false, true, true, true, message);
        }
    }

    /**
     * A failure and a successful reply without data differ only in success: both give version 0
     * and no announcement.
     */
    public static final class AppConfigurationResult {
        public final boolean success;
        public final int version;
        public final boolean announcementEnabled;
        public final String announcementTitle;
        public final String announcementMessage;

        private AppConfigurationResult(
                boolean success,
                int version,
                boolean announcementEnabled,
                String announcementTitle,
                String announcementMessage
        ) {
            this.success = success;
            this.version = version;
            this.announcementEnabled = announcementEnabled;
            this.announcementTitle = announcementTitle;
            this.announcementMessage = announcementMessage;
        }

        static AppConfigurationResult success(
                int version,
                boolean announcementEnabled,
                String announcementTitle,
                String announcementMessage
        ) {
            return new AppConfigurationResult(
                    true,
                    version,
                    announcementEnabled,
                    announcementTitle,
                    announcementMessage
            );
        }

        static AppConfigurationResult failure() {
            return new AppConfigurationResult(false, 0, false, "", "");
        }
    }

    /**
     * retryAfterSeconds is at least 1 on success and 0 on failure.
     */
    public static final class SmsCodeResult {
        public final boolean success;
        public final int retryAfterSeconds;
        public final String message;

        private SmsCodeResult(boolean success, int retryAfterSeconds, String message) {
            this.success = success;
            this.retryAfterSeconds = retryAfterSeconds;
            this.message = message;
        }

        static SmsCodeResult success(int retryAfterSeconds) {
            return new SmsCodeResult(true, retryAfterSeconds, "");
        }

        static SmsCodeResult failure(String message) {
            return new SmsCodeResult(false, 0, message);
        }
    }

    /**
     * On success all three values are non-empty; on failure they are empty strings, not null.
     */
    public static final class MobileAuthConfigResult {
        public final boolean success;
        public final String authToken;
        public final String schemeCode;
        public final String sceneId;
        public final String message;

        private MobileAuthConfigResult(boolean success, String authToken, String schemeCode, String sceneId, String message) {
            this.success = success;
            this.authToken = authToken;
            this.schemeCode = schemeCode;
            this.sceneId = sceneId;
            this.message = message;
        }

        static MobileAuthConfigResult success(String authToken, String schemeCode, String sceneId) {
            return new MobileAuthConfigResult(true, authToken, schemeCode, sceneId, "");
        }

        static MobileAuthConfigResult failure(String message) {
            return new MobileAuthConfigResult(false, "", "", "", message);
        }
    }
}
