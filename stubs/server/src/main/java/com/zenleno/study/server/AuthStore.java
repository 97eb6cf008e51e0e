// Stand-in for the study app's real back end (stubs/server): sessions, SMS codes and user
// accounts, in memory. One session per installation (X-Installation-ID): app-auth/session gives
// it anonymously, app-auth/refresh rotates its tokens, app-auth/sms/login binds it to a user and
// app-auth/logout replaces it with a fresh anonymous one. Access tokens expire after
// study.server.tokenTtlSeconds; an unknown, expired or rotated-away token is refused with 401.
// The server's log stands in for the SMS gateway.
package com.zenleno.study.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

final class AuthStore {

    private static final Logger LOG = Logger.getLogger(StudyServer.LOGGER_NAME);

    static final class Session {
        final String installationId;
        final String accessToken;
        final String refreshToken;
        final long accessExpiresAt;
        final long refreshExpiresAt;
        /** 0 for an anonymous session. */
        final long userId;

        Session(String installationId, String accessToken, String refreshToken,
                long accessExpiresAt, long refreshExpiresAt, long userId) {
            this.installationId = installationId;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.accessExpiresAt = accessExpiresAt;
            this.refreshExpiresAt = refreshExpiresAt;
            this.userId = userId;
        }

        /** Whose check-ins, uploads and shares these are: the user, or else the installation. */
        String owner() {
            return userId > 0 ? "user:" + userId : "installation:" + installationId;
        }
    }

    static final class User {
        final long id;
        final String phoneNumber;
        String nickname;
        String gender = "";
        String birthday = "";
        String bio = "";
        /** Relative (/uploads/...) for an uploaded avatar, made absolute when answered. */
        String avatarUrl = "";

        User(long id, String phoneNumber) {
            this.id = id;
            this.phoneNumber = phoneNumber;
            this.nickname = "研学者" + phoneNumber.substring(phoneNumber.length() - 4);
        }
    }

    private static final class SmsCode {
        final String code;
        final long expiresAt;
        int failedAttempts;

        SmsCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final long accessTtlMillis;
    private final long refreshTtlMillis;
    private final int smsRetrySeconds;
    private final int smsCodeTtlSeconds;
    private final int smsMaxAttempts;

    private final Map<String, Session> byAccessToken = new HashMap<>();
    private final Map<String, Session> byRefreshToken = new HashMap<>();
    private final Map<String, Session> byInstallation = new HashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    /** When each phone number was last sent a code; the resend delay holds even after a login. */
    private final Map<String, Long> smsSentAt = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<Long, User> usersById = new HashMap<>();
    private long nextUserId = 1;

    AuthStore(long accessTtlSeconds, long refreshTtlSeconds, int smsRetrySeconds, int smsCodeTtlSeconds, int smsMaxAttempts) {
        this.accessTtlMillis = accessTtlSeconds * 1000L;
        this.refreshTtlMillis = refreshTtlSeconds * 1000L;
        this.smsRetrySeconds = smsRetrySeconds;
        this.smsCodeTtlSeconds = smsCodeTtlSeconds;
        this.smsMaxAttempts = smsMaxAttempts;
    }

    // ---- sessions ----

    /** app-auth/session: a fresh anonymous session; whatever the installation held ends. */
    synchronized Session createAnonymous(String installationId) {
        requireInstallation(installationId);
        return open(installationId, 0);
    }

    /** app-auth/refresh: new tokens for the same installation and user; the old pair stops working. */
    synchronized Session refresh(String refreshToken, String installationId) {
        requireInstallation(installationId);
        Session session = byRefreshToken.get(refreshToken == null ? "" : refreshToken);
        if (session == null) {
            throw Http.fail(401, "刷新令牌无效，请重新建立会话");
        }
        if (!session.installationId.equals(installationId)) {
            throw Http.fail(401, "刷新令牌与安装 ID 不匹配");
        }
        if (Http.nowMillis() >= session.refreshExpiresAt) {
            close(session);
            throw Http.fail(401, "刷新令牌已过期，请重新建立会话");
        }
        return open(installationId, session.userId);
    }

    /** The session behind "Authorization: Bearer <token>", or a 401 Failure. */
    synchronized Session authenticate(String authorization, String installationId) {
        String token = bearerToken(authorization);
        if (token.isEmpty()) {
            throw Http.fail(401, "缺少访问令牌");
        }
        Session session = byAccessToken.get(token);
        if (session == null) {
            throw Http.fail(401, "访问令牌无效");
        }
        if (Http.nowMillis() >= session.accessExpiresAt) {
            throw Http.fail(401, "访问令牌已过期");
        }
        // The app sends X-Installation-ID with every call; a token only works for its installation.
        if (!installationId.isEmpty() && !installationId.equals(session.installationId)) {
            throw Http.fail(401, "访问令牌与安装 ID 不匹配");
        }
        return session;
    }

    /** app-auth/logout: the session holding this refresh token ends; a fresh anonymous one answers. */
    synchronized Session logout(String refreshToken, String installationId) {
        requireInstallation(installationId);
        Session session = byRefreshToken.get(refreshToken == null ? "" : refreshToken);
        if (session != null) {
            close(session);
        }
        return open(installationId, 0);
    }

    private Session open(String installationId, long userId) {
        Session previous = byInstallation.get(installationId);
        if (previous != null) {
            close(previous);
        }
        long now = Http.nowMillis();
        Session session = new Session(installationId, token("at_"), token("rt_"),
                now + accessTtlMillis, now + refreshTtlMillis, userId);
        byAccessToken.put(session.accessToken, session);
        byRefreshToken.put(session.refreshToken, session);
        byInstallation.put(installationId, session);
        return session;
    }

    private void close(Session session) {
        byAccessToken.remove(session.accessToken);
        byRefreshToken.remove(session.refreshToken);
        byInstallation.remove(session.installationId, session);
    }

    private String token(String prefix) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String bearerToken(String authorization) {
        if (authorization == null) {
            return "";
        }
        String[] parts = authorization.trim().split("\\s+", 2);
        return parts.length == 2 && "bearer".equalsIgnoreCase(parts[0]) ? parts[1].trim() : "";
    }

    private static void requireInstallation(String installationId) {
        if (installationId == null || installationId.isEmpty()) {
            throw Http.fail(400, "缺少 X-Installation-ID 请求头");
        }
    }

    /**
     * The "data" of AppAuthSessionResponse: accessToken, refreshToken, tokenType,
     * expiresInSeconds and account {authenticated, nickname, avatarUrl, phoneNumberMasked,
     * loginMethods}.
     */
    synchronized JsonObject sessionJson(Session session, String origin) {
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", session.accessToken);
        data.addProperty("refreshToken", session.refreshToken);
        data.addProperty("tokenType", "Bearer");
        data.addProperty("expiresInSeconds", Math.max(0L, (session.accessExpiresAt - Http.nowMillis() + 999) / 1000));
        User user = usersById.get(session.userId);
        JsonObject account = new JsonObject();
        JsonArray methods = new JsonArray();
        account.addProperty("authenticated", user != null);
        account.addProperty("nickname", user == null ? "" : user.nickname);
        account.addProperty("avatarUrl", user == null ? "" : absolute(user.avatarUrl, origin));
        account.addProperty("phoneNumberMasked", user == null ? "" : mask(user.phoneNumber));
        if (user != null) {
            methods.add("sms");
        }
        account.add("loginMethods", methods);
        data.add("account", account);
        return data;
    }

    static String mask(String phoneNumber) {
        return phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(phoneNumber.length() - 4);
    }

    // ---- SMS ----

    /** Issues a code and returns the retry delay in seconds; a resend within it is refused (429). */
    synchronized int sendSmsCode(String phoneNumber) {
        requirePhone(phoneNumber);
        long now = Http.nowMillis();
        Long sentAt = smsSentAt.get(phoneNumber);
        if (sentAt != null) {
            long waitMillis = sentAt + smsRetrySeconds * 1000L - now;
            if (waitMillis > 0) {
                throw Http.fail(429, "验证码发送过于频繁，请在 " + ((waitMillis + 999) / 1000) + " 秒后重试");
            }
        }
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phoneNumber, new SmsCode(code, now + smsCodeTtlSeconds * 1000L));
        smsSentAt.put(phoneNumber, now);
        LOG.info("SMS code for " + phoneNumber + ": " + code);
        return smsRetrySeconds;
    }

    int smsCodeTtlSeconds() {
        return smsCodeTtlSeconds;
    }

    /** app-auth/sms/login: checks the code, then binds the installation's session to the user. */
    synchronized Session loginWithSms(String installationId, String phoneNumber, String code) {
        requireInstallation(installationId);
        requirePhone(phoneNumber);
        if (code == null || !code.matches("\\d{4}")) {
            throw Http.fail(400, "请输入 4 位数字验证码");
        }
        SmsCode issued = smsCodes.get(phoneNumber);
        if (issued == null || Http.nowMillis() >= issued.expiresAt) {
            smsCodes.remove(phoneNumber);
            throw Http.fail(400, "验证码已失效，请重新获取");
        }
        if (!issued.code.equals(code)) {
            issued.failedAttempts++;
            if (issued.failedAttempts >= smsMaxAttempts) {
                smsCodes.remove(phoneNumber);
                throw Http.fail(400, "验证码错误次数过多，请重新获取");
            }
            throw Http.fail(400, "验证码错误");
        }
        smsCodes.remove(phoneNumber);
        User user = usersByPhone.get(phoneNumber);
        if (user == null) {
            user = new User(nextUserId++, phoneNumber);
            usersByPhone.put(phoneNumber, user);
            usersById.put(user.id, user);
        }
        return open(installationId, user.id);
    }

    private static void requirePhone(String phoneNumber) {
        if (phoneNumber == null || !phoneNumber.matches("^1[3-9]\\d{9}$")) {
            throw Http.fail(400, "请输入正确的手机号");
        }
    }

    // ---- profile ----

    /** The user of a session; an anonymous session is refused with 403. */
    synchronized User requireUser(Session session) {
        User user = usersById.get(session.userId);
        if (user == null) {
            throw Http.fail(403, "请先登录");
        }
        return user;
    }

    /** data of UserProfileResponse: nickname, gender, birthday, bio, avatarUrl. */
    synchronized JsonObject profileJson(User user, String origin) {
        JsonObject data = new JsonObject();
        data.addProperty("nickname", user.nickname);
        data.addProperty("gender", user.gender);
        data.addProperty("birthday", user.birthday);
        data.addProperty("bio", user.bio);
        data.addProperty("avatarUrl", absolute(user.avatarUrl, origin));
        return data;
    }

    /** data of UserProfileResponse for an anonymous session: every field empty. */
    static JsonObject anonymousProfileJson() {
        JsonObject data = new JsonObject();
        for (String field : new String[]{"nickname", "gender", "birthday", "bio", "avatarUrl"}) {
            data.addProperty(field, "");
        }
        return data;
    }

    /** Applies the fields of a UserProfileUpdateRequest that are present (non-null). */
    synchronized void updateProfile(User user, JsonObject request) {
        String nickname = request.has("nickname") && !request.get("nickname").isJsonNull()
                ? Http.string(request, "nickname").trim() : null;
        String gender = request.has("gender") && !request.get("gender").isJsonNull()
                ? Http.string(request, "gender").trim() : null;
        String birthday = request.has("birthday") && !request.get("birthday").isJsonNull()
                ? Http.string(request, "birthday").trim() : null;
        String bio = request.has("bio") && !request.get("bio").isJsonNull()
                ? Http.string(request, "bio").trim() : null;
        String avatarUrl = request.has("avatarUrl") && !request.get("avatarUrl").isJsonNull()
                ? Http.string(request, "avatarUrl").trim() : null;
        // Everything is checked before anything is changed.
        if (nickname != null && (nickname.isEmpty() || nickname.length() > 20)) {
            throw Http.fail(400, "昵称长度需为 1 到 20 个字符");
        }
        if (gender != null && !gender.isEmpty() && !gender.equals("male") && !gender.equals("female") && !gender.equals("secret")) {
            throw Http.fail(400, "性别只能是 male、female 或 secret");
        }
        if (birthday != null && !birthday.isEmpty()) {
            LocalDate date;
            try {
                date = birthday.matches("\\d{4}-\\d{2}-\\d{2}") ? LocalDate.parse(birthday) : null;
            } catch (DateTimeParseException exception) {
                date = null;
            }
            if (date == null) {
                throw Http.fail(400, "生日格式应为 yyyy-MM-dd");
            }
            if (date.isAfter(LocalDate.now())) {
                throw Http.fail(400, "生日不能晚于今天");
            }
        }
        if (bio != null && bio.length() > 100) {
            throw Http.fail(400, "个性签名不能超过 100 个字符");
        }
        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.startsWith("/uploads/")
                && !avatarUrl.startsWith("http://") && !avatarUrl.startsWith("https://")) {
            throw Http.fail(400, "头像地址无效");
        }
        if (nickname != null) {
            user.nickname = nickname;
        }
        if (gender != null) {
            user.gender = gender;
        }
        if (birthday != null) {
            user.birthday = birthday;
        }
        if (bio != null) {
            user.bio = bio;
        }
        if (avatarUrl != null) {
            user.avatarUrl = avatarUrl;
        }
    }

    synchronized void setAvatar(User user, String relativeUrl) {
        user.avatarUrl = relativeUrl;
    }

    /** The app loads avatars straight into Glide, so a stored /uploads/ path is answered absolute. */
    static String absolute(String url, String origin) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        return url.startsWith("/") ? origin + url : url;
    }
}
