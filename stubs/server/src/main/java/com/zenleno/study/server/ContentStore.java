// Stand-in for the study app's real back end (stubs/server): what users create, in memory.
// Uploaded images (avatars and check-in photos, served back under /uploads/), check-in records
// (location checked against the spot's range with the haversine distance) and footprint share
// pages (served as HTML under /share/{slug}, with a view count). The "AI" feeling of a share is
// written by a plain stand-in that composes a sentence from the spot, the route and the note.
package com.zenleno.study.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

final class ContentStore {

    static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;
    static final int MAX_CHECKIN_IMAGES = 6;

    static final class Upload {
        final String path;
        final String mimeType;
        final byte[] bytes;
        final int width;
        final int height;

        Upload(String path, String mimeType, byte[] bytes, int width, int height) {
            this.path = path;
            this.mimeType = mimeType;
            this.bytes = bytes;
            this.width = width;
            this.height = height;
        }
    }

    private static final class CheckIn {
        long id;
        String owner;
        String title;
        String content;
        long checkInTime;
        String checkInType;
        String routeName;
        String spotName;
        int routeId;
        int spotId;
        double latitude;
        double longitude;
        List<String> imageUrls;
    }

    static final class Share {
        int id;
        String slug;
        String title;
        String routeName;
        String spotName;
        String feeling;
        List<String> imageUrls;
        boolean generatedByAi;
        String createdAt;
        int views;
    }

    private final StudyData data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<CheckIn> checkIns = new ArrayList<>();
    private final Map<String, Share> shares = new HashMap<>();
    private long nextCheckInId = 1;
    private int nextShareId = 1;

    ContentStore(StudyData data) {
        this.data = data;
    }

    // ---- uploads ----

    /**
     * Stores an image under /uploads/{folder}/; the type is taken from the bytes themselves, so
     * only real JPEG, PNG, WebP or GIF data is kept.
     */
    synchronized Upload storeImage(String folder, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw Http.fail(400, "图片内容为空");
        }
        if (bytes.length > MAX_IMAGE_BYTES) {
            throw Http.fail(413, "图片超过 5 MB");
        }
        String mimeType = sniffImageType(bytes);
        if (mimeType == null) {
            throw Http.fail(400, "仅支持 JPEG、PNG、WebP 或 GIF 图片");
        }
        int width = 0;
        int height = 0;
        try {
            // ImageIO reads JPEG, PNG and GIF; WebP keeps 0 x 0.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
            }
        } catch (IOException | RuntimeException ignored) {
            // A file ImageIO cannot decode is still stored, without a size.
        }
        String extension = mimeType.substring("image/".length()).replace("jpeg", "jpg");
        String path = "/uploads/" + folder + "/" + UUID.randomUUID() + "." + extension;
        Upload upload = new Upload(path, mimeType, bytes, width, height);
        uploads.put(path, upload);
        return upload;
    }

    synchronized Upload upload(String path) {
        return uploads.get(path);
    }

    private static String sniffImageType(byte[] b) {
        if (b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) {
            return "image/jpeg";
        }
        if (b.length >= 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
            return "image/gif";
        }
        if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            return "image/webp";
        }
        return null;
    }

    /** data of CheckInImageUploadResponse: id, relativeUrl, url, mimeType, size. */
    static JsonObject uploadJson(Upload upload, String origin) {
        JsonObject json = new JsonObject();
        String name = upload.path.substring(upload.path.lastIndexOf('/') + 1);
        json.addProperty("id", name.substring(0, name.indexOf('.')));
        json.addProperty("relativeUrl", upload.path);
        json.addProperty("url", origin + upload.path);
        json.addProperty("mimeType", upload.mimeType);
        json.addProperty("size", upload.bytes.length);
        return json;
    }

    // ---- check-ins ----

    /**
     * Finds the spot of a CheckInCreateRequest (spotId, else spotName) and checks the location
     * against its range. Returns the data of CheckInLocationValidationResponse; a location
     * outside the range is refused with 400 and a message.
     */
    JsonObject validateLocation(JsonObject request) {
        JsonObject spot = findSpot(request);
        if (!request.has("latitude") || request.get("latitude").isJsonNull()
                || !request.has("longitude") || request.get("longitude").isJsonNull()) {
            throw Http.fail(400, "缺少定位坐标");
        }
        double latitude = number(request, "latitude");
        double longitude = number(request, "longitude");
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw Http.fail(400, "定位坐标无效");
        }
        int distance = (int) Math.round(StudyData.distanceMeters(latitude, longitude,
                spot.get("latitude").getAsDouble(), spot.get("longitude").getAsDouble()));
        int allowed = spot.get("fenceRadius").getAsInt();
        String spotName = Http.string(spot, "name");
        if (distance > allowed) {
            throw Http.fail(400, "当前位置距离" + spotName + "约 " + distance + " 米，超出 " + allowed + " 米打卡范围");
        }
        int routeId = spot.get("routeId").getAsInt();
        JsonObject result = new JsonObject();
        result.addProperty("routeName", data.routeName(routeId));
        result.addProperty("routeId", routeId);
        result.addProperty("spotName", spotName);
        result.addProperty("spotId", spot.get("id").getAsInt());
        result.addProperty("distanceMeters", distance);
        result.addProperty("allowedRadius", allowed);
        return result;
    }

    private JsonObject findSpot(JsonObject request) {
        int spotId = 0;
        if (request.has("spotId") && !request.get("spotId").isJsonNull()) {
            spotId = (int) number(request, "spotId");
        }
        if (spotId > 0) {
            JsonObject spot = data.spot(spotId);
            if (spot == null) {
                throw Http.fail(404, "打卡景点不存在");
            }
            return spot;
        }
        JsonObject spot = data.spotByName(Http.string(request, "spotName"));
        if (spot == null) {
            throw Http.fail(400, "请选择要打卡的景点");
        }
        return spot;
    }

    /** checkins POST: validates the location again, then stores the record for the owner. */
    synchronized JsonObject createCheckIn(String owner, JsonObject request) {
        JsonObject validation = validateLocation(request);
        List<String> images = new ArrayList<>();
        if (request.has("imageUrls") && request.get("imageUrls").isJsonArray()) {
            for (JsonElement element : request.getAsJsonArray("imageUrls")) {
                String url = element.isJsonNull() ? "" : element.getAsString().trim();
                if (!url.isEmpty()) {
                    images.add(url);
                }
            }
        }
        if (images.size() > MAX_CHECKIN_IMAGES) {
            throw Http.fail(400, "单次打卡最多上传 " + MAX_CHECKIN_IMAGES + " 张图片");
        }
        String content = Http.string(request, "content").trim();
        if (content.length() > 500) {
            throw Http.fail(400, "打卡感想不能超过 500 个字符");
        }
        JsonObject spot = data.spot(validation.get("spotId").getAsInt());
        CheckIn record = new CheckIn();
        record.id = nextCheckInId++;
        record.owner = owner;
        record.spotId = validation.get("spotId").getAsInt();
        record.routeId = validation.get("routeId").getAsInt();
        record.spotName = validation.get("spotName").getAsString();
        record.routeName = validation.get("routeName").getAsString();
        String title = Http.string(request, "title").trim();
        record.title = title.isEmpty() ? record.routeName : title;
        record.content = content;
        String type = Http.string(request, "checkInType").trim();
        record.checkInType = type.isEmpty() ? Http.string(spot, "checkInType") : type;
        record.checkInTime = parseTime(Http.string(request, "checkInTime"));
        record.latitude = number(request, "latitude");
        record.longitude = number(request, "longitude");
        record.imageUrls = images;
        checkIns.add(record);
        return checkInJson(record);
    }

    /** data of CheckInListResponse: the owner's records, newest check-in time first. */
    synchronized JsonObject checkInPage(String owner, int page, int pageSize) {
        List<CheckIn> mine = new ArrayList<>();
        for (CheckIn record : checkIns) {
            if (record.owner.equals(owner)) {
                mine.add(record);
            }
        }
        mine.sort(Comparator.comparingLong((CheckIn record) -> record.checkInTime)
                .thenComparingLong(record -> record.id).reversed());
        JsonArray list = new JsonArray();
        int from = Math.min(mine.size(), (page - 1) * pageSize);
        int to = Math.min(mine.size(), from + pageSize);
        for (CheckIn record : mine.subList(from, to)) {
            list.add(checkInJson(record));
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", mine.size());
        result.addProperty("page", page);
        result.addProperty("pageSize", pageSize);
        result.add("list", list);
        return result;
    }

    /** One of the owner's records as CheckInItem, or null. */
    synchronized JsonObject checkIn(String owner, long id) {
        CheckIn record = find(owner, id);
        return record == null ? null : checkInJson(record);
    }

    private CheckIn find(String owner, long id) {
        for (CheckIn record : checkIns) {
            if (record.id == id && record.owner.equals(owner)) {
                return record;
            }
        }
        return null;
    }

    private JsonObject checkInJson(CheckIn record) {
        JsonObject json = new JsonObject();
        json.addProperty("id", record.id);
        json.addProperty("title", record.title);
        json.addProperty("content", record.content);
        json.addProperty("checkInTime", Http.format(record.checkInTime));
        json.addProperty("checkInType", record.checkInType);
        json.addProperty("routeName", record.routeName);
        json.addProperty("spotName", record.spotName);
        json.addProperty("routeId", record.routeId);
        json.addProperty("spotId", record.spotId);
        json.addProperty("latitude", record.latitude);
        json.addProperty("longitude", record.longitude);
        JsonArray images = new JsonArray();
        for (String url : record.imageUrls) {
            Upload upload = uploads.get(uploadPath(url));
            JsonObject image = new JsonObject();
            image.addProperty("url", url);
            image.addProperty("width", upload == null ? 0 : upload.width);
            image.addProperty("height", upload == null ? 0 : upload.height);
            images.add(image);
        }
        json.add("images", images);
        return json;
    }

    /** "/uploads/x" and "http://host/uploads/x" both give "/uploads/x". */
    private static String uploadPath(String url) {
        int index = url.indexOf("/uploads/");
        return index < 0 ? url : url.substring(index);
    }

    /**
     * The app sends "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (UTC); an offset or a plain
     * "yyyy-MM-dd HH:mm:ss" (Beijing time) is read too; anything else means now.
     */
    private static long parseTime(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Http.nowMillis();
        }
        String text = value.trim();
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            // next form
        }
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
            // next form
        }
        try {
            return LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return Http.nowMillis();
        }
    }

    private static double number(JsonObject object, String name) {
        try {
            return object.get(name).getAsDouble();
        } catch (RuntimeException exception) {
            throw Http.fail(400, "字段 " + name + " 必须是数字");
        }
    }

    // ---- footprint shares ----

    /** footprint-shares POST: data of FootprintShareResponse for a new share page. */
    synchronized JsonObject createShare(String owner, JsonObject request, String origin) {
        String spotName = Http.string(request, "spotName").trim();
        String routeName = Http.string(request, "routeName").trim();
        String note = Http.string(request, "feeling").trim();
        JsonObject spot = null;
        if (request.has("checkInRecordId") && !request.get("checkInRecordId").isJsonNull()) {
            CheckIn record = find(owner, (long) number(request, "checkInRecordId"));
            if (record == null) {
                throw Http.fail(404, "打卡记录不存在");
            }
            spot = data.spot(record.spotId);
            spotName = record.spotName;
            routeName = record.routeName;
            if (note.isEmpty()) {
                note = record.content;
            }
        }
        if (spot == null) {
            spot = data.spotByName(spotName);
        }
        if (routeName.isEmpty() && spot != null) {
            routeName = data.routeName(spot.get("routeId").getAsInt());
        }
        if (spotName.isEmpty() && routeName.isEmpty()) {
            throw Http.fail(400, "缺少景点或线路信息");
        }
        if (note.length() > 500) {
            throw Http.fail(400, "感想不能超过 500 个字符");
        }
        boolean generate = request.has("generateAiFeeling") && request.get("generateAiFeeling").isJsonPrimitive()
                && request.get("generateAiFeeling").getAsBoolean();

        Share share = new Share();
        share.id = nextShareId++;
        share.slug = newSlug();
        share.spotName = spotName;
        share.routeName = routeName;
        share.title = shareTitle(spotName, routeName);
        share.feeling = generate ? writeFeeling(spot, spotName, routeName, note) : note;
        share.generatedByAi = generate;
        share.imageUrls = pageImages(request, origin);
        share.createdAt = Http.now();
        shares.put(share.slug, share);
        return shareJson(share, origin);
    }

    synchronized Share share(String slug) {
        return shares.get(slug);
    }

    /** A page view: counts it and returns the share to render. */
    synchronized Share viewShare(String slug) {
        Share share = shares.get(slug);
        if (share == null) {
            return null;
        }
        share.views++;
        return share;
    }

    synchronized JsonObject shareJson(Share share, String origin) {
        JsonObject json = new JsonObject();
        json.addProperty("id", share.id);
        json.addProperty("title", share.title);
        json.addProperty("routeName", share.routeName);
        json.addProperty("spotName", share.spotName);
        json.addProperty("feeling", share.feeling);
        JsonArray images = new JsonArray();
        share.imageUrls.forEach(images::add);
        json.add("imageUrls", images);
        json.addProperty("generatedByAi", share.generatedByAi);
        json.addProperty("createdAt", share.createdAt);
        json.addProperty("slug", share.slug);
        json.addProperty("h5Url", origin + "/share/" + share.slug);
        json.addProperty("h5ViewCount", share.views);
        return json;
    }

    private static String shareTitle(String spotName, String routeName) {
        if (spotName.isEmpty()) {
            return routeName + "研学足迹";
        }
        if (routeName.isEmpty()) {
            return "我在" + spotName + "打卡啦";
        }
        return "我在" + routeName + "打卡" + spotName;
    }

    /**
     * Only images a web page can show are kept: URLs and this server's /uploads/ and
     * /app-assets/ paths (made absolute). Local device paths are dropped.
     */
    private static List<String> pageImages(JsonObject request, String origin) {
        List<String> images = new ArrayList<>();
        if (!request.has("imageUrls") || !request.get("imageUrls").isJsonArray()) {
            return images;
        }
        for (JsonElement element : request.getAsJsonArray("imageUrls")) {
            String url = element.isJsonNull() ? "" : element.getAsString().trim();
            if (url.startsWith("http://") || url.startsWith("https://")) {
                images.add(url);
            } else if (url.startsWith("/uploads/") || url.startsWith("/app-assets/")) {
                images.add(origin + url);
            }
            if (images.size() == 9) {
                break;
            }
        }
        return images;
    }

    /** Stand-in for the AI writer: a sentence composed from the spot, the route and the note. */
    private static String writeFeeling(JsonObject spot, String spotName, String routeName, String note) {
        StringBuilder text = new StringBuilder();
        String place = spotName.isEmpty() ? routeName : spotName;
        if (!routeName.isEmpty() && !spotName.isEmpty()) {
            text.append("沿着「").append(routeName).append("」一路走来，我来到了").append(spotName);
        } else {
            text.append("今天我来到了").append(place);
        }
        String subtitle = spot == null ? "" : Http.string(spot, "subtitle");
        if (!subtitle.isEmpty()) {
            text.append("——").append(subtitle);
        }
        text.append("。");
        // The note is quoted without its closing punctuation, which the sentence supplies.
        String quoted = note.replaceAll("[。！？!?.，,；;\\s]+$", "");
        if (!quoted.isEmpty()) {
            text.append("站在这里，我记下了一句：“").append(quoted).append("”。");
        }
        JsonArray tags = spot == null ? null : spot.getAsJsonArray("tags");
        if (tags != null && tags.size() > 0) {
            List<String> names = new ArrayList<>();
            for (JsonElement tag : tags) {
                names.add(tag.getAsString());
            }
            text.append(String.join("、", names)).append("，都让这一站格外难忘。");
        } else {
            text.append("这一站让我对古建筑有了新的认识。");
        }
        return text.toString();
    }

    private String newSlug() {
        String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
        while (true) {
            StringBuilder slug = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                slug.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            if (!shares.containsKey(slug.toString())) {
                return slug.toString();
            }
        }
    }
}
