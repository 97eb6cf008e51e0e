// Stand-in for the study app's real back end (stubs/server): small helpers around the JDK's
// HttpExchange for the other classes: reading bodies and query strings, writing JSON in the
// app's code/message/data envelope, and the Failure exception that becomes an error answer.
package com.zenleno.study.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class Http {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Larger than two 5 MB images, so only absurd bodies are cut off. */
    private static final int MAX_BODY_BYTES = 12 * 1024 * 1024;

    private static final DateTimeFormatter ISO_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private Http() {
    }

    /**
     * Thrown by handlers; the server answers with this status and {"code":status,"message":...}.
     * The client's AppLoginClient shows that message; its Retrofit calls only see the status.
     */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static Failure fail(int status, String message) {
        return new Failure(status, message);
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > MAX_BODY_BYTES) {
                    throw fail(413, "请求体过大");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /** An empty body reads as {}; anything that is not a JSON object is refused with 400. */
    static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) {
                throw fail(400, "请求体必须是 JSON 对象");
            }
            return element.getAsJsonObject();
        } catch (JsonParseException exception) {
            throw fail(400, "请求体不是有效的 JSON");
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A missing or empty parameter gives the fallback; a non-number is refused with 400. */
    static int intParam(Map<String, String> query, String name, int fallback) {
        String value = query.get(name);
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            throw fail(400, "参数 " + name + " 必须是整数");
        }
    }

    /** Scheme and host the caller used, so links work from an emulator (10.0.2.2) as well. */
    static String origin(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.trim().isEmpty()) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host.trim();
    }

    static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    /**
     * Wall-clock time read through java.time: Robolectric rewrites System.currentTimeMillis()
     * calls in the classes it loads to its paused fake clock, and token lifetimes must follow
     * real time when the app's tests run this server inside their sandbox.
     */
    static long nowMillis() {
        return Instant.now().toEpochMilli();
    }

    static String now() {
        return format(nowMillis());
    }

    static String format(long epochMillis) {
        return ISO_MILLIS.format(Instant.ofEpochMilli(epochMillis));
    }

    static JsonObject ok(JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", 200);
        envelope.addProperty("message", "ok");
        envelope.add("data", data);
        return envelope;
    }

    static JsonObject error(int status, String message) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", status);
        envelope.addProperty("message", message);
        return envelope;
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Echoes the caller's X-Request-ID (or makes one), which the app reads for diagnostics. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        String requestId = header(exchange, "X-Request-ID");
        exchange.getResponseHeaders().set("X-Request-ID", requestId.isEmpty() ? UUID.randomUUID().toString() : requestId);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<' -> builder.append("&lt;");
                case '>' -> builder.append("&gt;");
                case '&' -> builder.append("&amp;");
                case '"' -> builder.append("&quot;");
                case '\'' -> builder.append("&#39;");
                default -> builder.append(c);
            }
        }
        return builder.toString();
    }

    static String string(JsonObject object, String name) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return "";
        }
        JsonElement value = object.get(name);
        if (!value.isJsonPrimitive()) {
            throw fail(400, "字段 " + name + " 必须是字符串");
        }
        return value.getAsString();
    }
}
