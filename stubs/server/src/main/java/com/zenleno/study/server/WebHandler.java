// Stand-in for the study app's real back end (stubs/server): everything outside /api/v1/ on the
// same origin. /app-assets/... draws a plain solid-colour PNG for each image path of the data file,
// /uploads/... gives back uploaded files, /share/{slug} renders a footprint share page (and counts
// the view) and /h5/news/{id} renders the H5 news item.
package com.zenleno.study.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.imageio.ImageIO;

final class WebHandler implements HttpHandler {

    private static final Logger LOG = Logger.getLogger(StudyServer.LOGGER_NAME);

    private final StudyData data;
    private final ContentStore content;

    WebHandler(StudyData data, ContentStore content) {
        this.data = data;
        this.content = content;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                Http.sendJson(exchange, 405, Http.error(405, "不支持的请求方法"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/app-assets/")) {
                serveAsset(exchange, path);
            } else if (path.startsWith("/uploads/")) {
                serveUpload(exchange, path);
            } else if (path.startsWith("/share/")) {
                serveShare(exchange, path.substring("/share/".length()));
            } else if (path.startsWith("/h5/news/")) {
                serveNews(exchange, path.substring("/h5/news/".length()));
            } else {
                Http.sendJson(exchange, 404, Http.error(404, "资源不存在"));
            }
        } catch (RuntimeException exception) {
            LOG.log(Level.WARNING, "request failed: " + exchange.getRequestURI(), exception);
            Http.sendJson(exchange, 500, Http.error(500, "服务器内部错误"));
        } finally {
            exchange.close();
        }
    }

    private void serveAsset(HttpExchange exchange, String path) throws IOException {
        if (!data.isAsset(path)) {
            Http.sendJson(exchange, 404, Http.error(404, "图片不存在"));
            return;
        }
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
        Http.send(exchange, 200, "image/png", placeholder(path));
    }

    /** A solid PNG whose colour comes from the path, drawn at request time. */
    private static byte[] placeholder(String path) throws IOException {
        int hash = path.hashCode();
        // The hue comes from the path; saturation and brightness stay moderate.
        float hue = ((hash >>> 8) & 0xFF) / 255f;
        Color color = Color.getHSBColor(hue, 0.35f, 0.85f);
        boolean wide = path.contains("banner") || path.contains("header") || path.contains("cover") || path.contains("carousel");
        BufferedImage image = new BufferedImage(wide ? 750 : 600, wide ? 420 : 400, BufferedImage.TYPE_INT_RGB);
        // Filled pixel by pixel rather than through Graphics2D, so no AWT graphics environment is needed.
        int[] row = new int[image.getWidth()];
        Arrays.fill(row, color.getRGB());
        for (int y = 0; y < image.getHeight(); y++) {
            image.setRGB(0, y, row.length, 1, row, 0, row.length);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private void serveUpload(HttpExchange exchange, String path) throws IOException {
        ContentStore.Upload upload = content.upload(path);
        if (upload == null) {
            Http.sendJson(exchange, 404, Http.error(404, "文件不存在"));
            return;
        }
        Http.send(exchange, 200, upload.mimeType, upload.bytes);
    }

    private void serveShare(HttpExchange exchange, String slug) throws IOException {
        ContentStore.Share share = "HEAD".equalsIgnoreCase(exchange.getRequestMethod())
                ? content.share(slug) : content.viewShare(slug);
        if (share == null) {
            Http.sendHtml(exchange, 404, page("分享不存在", "<p>这个足迹分享不存在或已被删除。</p>"));
            return;
        }
        StringBuilder body = new StringBuilder();
        body.append("<p class=\"meta\">").append(Http.escapeHtml(share.routeName));
        if (!share.routeName.isEmpty() && !share.spotName.isEmpty()) {
            body.append(" · ");
        }
        body.append(Http.escapeHtml(share.spotName)).append("</p>\n");
        if (!share.feeling.isEmpty()) {
            body.append("<p class=\"feeling\">").append(Http.escapeHtml(share.feeling)).append("</p>\n");
        }
        if (share.generatedByAi) {
            body.append("<p class=\"meta\">感想由 AI 辅助生成</p>\n");
        }
        for (String url : share.imageUrls) {
            body.append("<img src=\"").append(Http.escapeHtml(url)).append("\" alt=\"\">\n");
        }
        body.append("<p class=\"meta\">浏览 <span id=\"views\">").append(share.views).append("</span> 次 · ")
                .append(Http.escapeHtml(share.createdAt)).append("</p>\n");
        Http.sendHtml(exchange, 200, page(share.title, body.toString()));
    }

    private void serveNews(HttpExchange exchange, String idText) throws IOException {
        JsonObject news = null;
        try {
            news = data.h5News(Integer.parseInt(idText));
        } catch (NumberFormatException ignored) {
            // an id that is no number is simply not found
        }
        if (news == null) {
            Http.sendHtml(exchange, 404, page("页面不存在", "<p>这个页面不存在。</p>"));
            return;
        }
        StringBuilder body = new StringBuilder();
        body.append("<p class=\"meta\">").append(Http.escapeHtml(Http.string(news, "publishDate"))).append("</p>\n");
        for (JsonElement element : news.getAsJsonArray("contentBlocks")) {
            JsonObject block = element.getAsJsonObject();
            if ("image".equals(Http.string(block, "type"))) {
                body.append("<img src=\"").append(Http.escapeHtml(Http.string(block, "url"))).append("\" alt=\"\">\n");
                if (!Http.string(block, "caption").isEmpty()) {
                    body.append("<p class=\"meta\">").append(Http.escapeHtml(Http.string(block, "caption"))).append("</p>\n");
                }
            } else {
                body.append("<p>").append(Http.escapeHtml(Http.string(block, "content"))).append("</p>\n");
            }
        }
        Http.sendHtml(exchange, 200, page(Http.string(news, "title"), body.toString()));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"zh-CN\">\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + Http.escapeHtml(title) + "</title>\n"
                + "<style>body{font-family:serif;margin:0 auto;max-width:640px;padding:16px;background:#fcf7e9;color:#382e26}"
                + "h1{color:#804f18;font-size:22px}.meta{color:#8a7a66;font-size:13px}.feeling{font-size:17px;line-height:1.7}"
                + "img{width:100%;border-radius:8px;margin-top:12px}</style>\n"
                + "</head>\n<body>\n<h1>" + Http.escapeHtml(title) + "</h1>\n" + body + "</body>\n</html>\n";
    }
}
