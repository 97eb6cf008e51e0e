// Stand-in for the study app's real back end (stubs/server): every call under /api/v1/ that the
// app makes (AppApiService, AppLoginClient, AppAuthCoordinator). app-config and app-auth/* are
// open; every other call needs "Authorization: Bearer <access token>" and is refused with 401
// otherwise, so the app's authenticator creates or refreshes its session. Answers use the
// {"code":200,"message":"ok","data":...} envelope; errors {"code":status,"message":...}.
package com.zenleno.study.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ApiHandler implements HttpHandler {

    static final String PREFIX = "/api/v1/";

    private static final Logger LOG = Logger.getLogger(StudyServer.LOGGER_NAME);

    private final StudyData data;
    private final AuthStore auth;
    private final ContentStore content;

    ApiHandler(StudyData data, AuthStore auth, ContentStore content) {
        this.data = data;
        this.auth = auth;
        this.content = content;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (Http.Failure failure) {
            if (failure.status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"study\"");
            }
            Http.sendJson(exchange, failure.status, Http.error(failure.status, failure.getMessage()));
        } catch (RuntimeException exception) {
            LOG.log(Level.WARNING, "request failed: " + exchange.getRequestURI(), exception);
            Http.sendJson(exchange, 500, Http.error(500, "服务器内部错误"));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.length() > PREFIX.length() ? path.substring(PREFIX.length()) : "";
        while (call.endsWith("/")) {
            call = call.substring(0, call.length() - 1);
        }
        String[] parts = call.split("/");
        String method = exchange.getRequestMethod().toUpperCase();
        // The whole body is read first, so an upload refused with 401 still leaves the connection
        // in order for the retry the app's authenticator makes.
        byte[] body = "POST".equals(method) || "PUT".equals(method) ? Http.readBody(exchange) : new byte[0];

        // ---- open calls (AppLoginClient, AppAuthCoordinator) ----
        switch (call) {
            case "app-config" -> {
                expect(exchange, method, "GET");
                Http.sendJson(exchange, 200, Http.ok(data.appConfig()));
                return;
            }
            case "app-auth/providers" -> {
                expect(exchange, method, "GET");
                Http.sendJson(exchange, 200, Http.ok(providers()));
                return;
            }
            case "app-auth/session" -> {
                expect(exchange, method, "POST");
                Http.json(body);
                AuthStore.Session session = auth.createAnonymous(installationId(exchange));
                Http.sendJson(exchange, 200, Http.ok(auth.sessionJson(session, Http.origin(exchange))));
                return;
            }
            case "app-auth/refresh" -> {
                expect(exchange, method, "POST");
                AuthStore.Session session = auth.refresh(Http.string(Http.json(body), "refreshToken"), installationId(exchange));
                Http.sendJson(exchange, 200, Http.ok(auth.sessionJson(session, Http.origin(exchange))));
                return;
            }
            case "app-auth/sms/send" -> {
                expect(exchange, method, "POST");
                int retryAfter = auth.sendSmsCode(Http.string(Http.json(body), "phoneNumber").trim());
                JsonObject result = new JsonObject();
                result.addProperty("retryAfterSeconds", retryAfter);
                result.addProperty("expiresInSeconds", auth.smsCodeTtlSeconds());
                Http.sendJson(exchange, 200, Http.ok(result));
                return;
            }
            case "app-auth/sms/login" -> {
                expect(exchange, method, "POST");
                JsonObject request = Http.json(body);
                AuthStore.Session session = auth.loginWithSms(installationId(exchange),
                        Http.string(request, "phoneNumber").trim(), Http.string(request, "code").trim());
                Http.sendJson(exchange, 200, Http.ok(auth.sessionJson(session, Http.origin(exchange))));
                return;
            }
            case "app-auth/logout" -> {
                expect(exchange, method, "POST");
                AuthStore.Session session = auth.logout(Http.string(Http.json(body), "refreshToken"), installationId(exchange));
                Http.sendJson(exchange, 200, Http.ok(auth.sessionJson(session, Http.origin(exchange))));
                return;
            }
            case "app-auth/mobile/token", "app-auth/mobile" -> {
                expect(exchange, method, "POST");
                throw Http.fail(503, "本机号码一键登录服务未配置，请使用短信验证码登录");
            }
            case "app-auth/wechat" -> {
                expect(exchange, method, "POST");
                throw Http.fail(503, "微信登录服务未配置，请使用短信验证码登录");
            }
            default -> {
                // protected calls below
            }
        }

        // ---- protected calls (AppApiService) ----
        String allowed = allowedMethods(parts);
        if (allowed == null) {
            throw Http.fail(404, "接口不存在");
        }
        if (!allowed.contains(method)) {
            exchange.getResponseHeaders().set("Allow", allowed);
            throw Http.fail(405, "不支持的请求方法");
        }
        AuthStore.Session session = auth.authenticate(Http.header(exchange, "Authorization"), installationId(exchange));
        String origin = Http.origin(exchange);
        Map<String, String> query = Http.query(exchange);

        switch (parts[0]) {
            case "home" -> Http.sendJson(exchange, 200, Http.ok(data.home()));
            case "spots" -> {
                if (parts.length == 1) {
                    Http.sendJson(exchange, 200, Http.ok(data.spotList()));
                } else {
                    Http.sendJson(exchange, 200, Http.ok(found(data.spotDetail(intId(parts[1])), "景点不存在")));
                }
            }
            case "routes" -> Http.sendJson(exchange, 200, Http.ok(found(data.routeDetail(intId(parts[1])), "线路不存在")));
            case "ancient-knowledge" -> Http.sendJson(exchange, 200,
                    Http.ok(found(data.ancientKnowledge(intId(parts[1])), "该线路没有古籍知识")));
            case "news" -> {
                if (parts.length == 1) {
                    int[] paging = paging(query);
                    Http.sendJson(exchange, 200, Http.ok(data.newsPage(paging[0], paging[1], origin)));
                } else {
                    Http.sendJson(exchange, 200, Http.ok(found(data.newsDetail(intId(parts[1]), origin), "资讯不存在")));
                }
            }
            case "user" -> user(exchange, parts[1], method, body, session, origin);
            case "checkins" -> checkIns(exchange, parts, method, body, session, query);
            case "uploads" -> {
                byte[] file = Multipart.filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body, "file");
                ContentStore.Upload upload = content.storeImage("checkins", file);
                Http.sendJson(exchange, 200, Http.ok(ContentStore.uploadJson(upload, origin)));
            }
            case "footprint-shares" -> {
                if (parts.length == 1) {
                    Http.sendJson(exchange, 200, Http.ok(content.createShare(session.owner(), Http.json(body), origin)));
                } else {
                    ContentStore.Share share = content.share(parts[1]);
                    if (share == null) {
                        throw Http.fail(404, "分享不存在");
                    }
                    Http.sendJson(exchange, 200, Http.ok(content.shareJson(share, origin)));
                }
            }
            default -> throw Http.fail(404, "接口不存在");
        }
    }

    /** The methods a protected path takes, or null when there is no such call. */
    private static String allowedMethods(String[] parts) {
        String first = parts[0];
        if (parts.length == 1) {
            return switch (first) {
                case "home", "spots", "news" -> "GET";
                case "checkins" -> "GET, POST";
                case "footprint-shares" -> "POST";
                default -> null;
            };
        }
        if (parts.length == 2) {
            return switch (first) {
                case "spots", "news", "routes", "ancient-knowledge", "footprint-shares" -> "GET";
                case "checkins" -> "validate-location".equals(parts[1]) ? "POST" : "GET";
                case "user" -> "profile".equals(parts[1]) ? "GET, PUT" : "avatar".equals(parts[1]) ? "POST" : null;
                case "uploads" -> "checkin-image".equals(parts[1]) ? "POST" : null;
                default -> null;
            };
        }
        return null;
    }

    private void user(HttpExchange exchange, String what, String method, byte[] body, AuthStore.Session session,
                      String origin) throws IOException {
        if ("profile".equals(what) && "GET".equals(method) && session.userId == 0) {
            // An anonymous session reads a profile of its own, with no field set.
            Http.sendJson(exchange, 200, Http.ok(AuthStore.anonymousProfileJson()));
            return;
        }
        AuthStore.User user = auth.requireUser(session);
        if ("avatar".equals(what)) {
            byte[] file = Multipart.filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body, "file");
            ContentStore.Upload upload = content.storeImage("avatars", file);
            auth.setAvatar(user, upload.path);
        } else if ("PUT".equals(method)) {
            auth.updateProfile(user, Http.json(body));
        }
        Http.sendJson(exchange, 200, Http.ok(auth.profileJson(user, origin)));
    }

    private void checkIns(HttpExchange exchange, String[] parts, String method, byte[] body, AuthStore.Session session,
                          Map<String, String> query) throws IOException {
        if (parts.length == 1 && "POST".equals(method)) {
            Http.sendJson(exchange, 200, Http.ok(content.createCheckIn(session.owner(), Http.json(body))));
        } else if (parts.length == 1) {
            int[] paging = paging(query);
            Http.sendJson(exchange, 200, Http.ok(content.checkInPage(session.owner(), paging[0], paging[1])));
        } else if ("validate-location".equals(parts[1])) {
            Http.sendJson(exchange, 200, Http.ok(content.validateLocation(Http.json(body))));
        } else {
            long id;
            try {
                id = Long.parseLong(parts[1]);
            } catch (NumberFormatException exception) {
                throw Http.fail(404, "打卡记录不存在");
            }
            Http.sendJson(exchange, 200, Http.ok(found(content.checkIn(session.owner(), id), "打卡记录不存在")));
        }
    }

    /** data of the app-auth/providers answer as AppLoginClient.getLoginProviders reads it. */
    private static JsonObject providers() {
        JsonObject data = new JsonObject();
        data.add("mobile", provider(false, "本机号码一键登录服务未配置"));
        data.add("sms", provider(true, ""));
        data.add("wechat", provider(false, "微信登录服务未配置"));
        return data;
    }

    private static JsonObject provider(boolean available, String reason) {
        JsonObject provider = new JsonObject();
        provider.addProperty("available", available);
        if (!reason.isEmpty()) {
            provider.addProperty("reason", reason);
        }
        return provider;
    }

    /** page defaults to 1 and pageSize to 10; values out of range are pulled in (pageSize 1..50). */
    private static int[] paging(Map<String, String> query) {
        int page = Math.max(1, Http.intParam(query, "page", 1));
        int pageSize = Math.min(50, Math.max(1, Http.intParam(query, "pageSize", 10)));
        return new int[]{page, pageSize};
    }

    private static void expect(HttpExchange exchange, String method, String allowed) {
        if (!allowed.equals(method)) {
            exchange.getResponseHeaders().set("Allow", allowed);
            throw Http.fail(405, "不支持的请求方法");
        }
    }

    private static String installationId(HttpExchange exchange) {
        return Http.header(exchange, "X-Installation-ID");
    }

    private static int intId(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException exception) {
            return Integer.MIN_VALUE;
        }
    }

    private static <T> T found(T value, String message) {
        if (value == null) {
            throw Http.fail(404, message);
        }
        return value;
    }
}
