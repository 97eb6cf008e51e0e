// Stand-in for the study app's real back end (stubs/server): the content side. Loads
// study-data.json from the class path (a fresh copy for every server) and builds the answers for
// home, spots, routes, news, ancient knowledge and app-config in the field names of the app's
// model classes (HomeResponse, SpotListResponse, SpotDetailResponse, RouteDetailResponse,
// NewsListResponse, NewsDetailResponse, AncientKnowledgeResponse).
package com.zenleno.study.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class StudyData {

    static final String RESOURCE = "/study-data.json";

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private final JsonObject root;
    private final Map<Integer, JsonObject> routes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> spots = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> news = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> knowledge = new LinkedHashMap<>();
    private final Set<String> assetPaths = new HashSet<>();

    private StudyData(JsonObject root) {
        this.root = root;
        index(root.getAsJsonArray("routes"), routes, "id");
        index(root.getAsJsonArray("spots"), spots, "id");
        index(root.getAsJsonArray("news"), news, "id");
        index(root.getAsJsonArray("ancientKnowledge"), knowledge, "routeId");
        collectAssets(root);
    }

    static StudyData load() throws IOException {
        try (InputStream input = StudyData.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IOException("data file " + RESOURCE + " is not on the class path");
            }
            try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                return new StudyData(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
    }

    private static void index(JsonArray items, Map<Integer, JsonObject> target, String key) {
        if (items == null) {
            return;
        }
        for (JsonElement item : items) {
            JsonObject object = item.getAsJsonObject();
            target.put(object.get(key).getAsInt(), object);
        }
    }

    /** Every string in the file that starts with /app-assets/ is an image the server can draw. */
    private void collectAssets(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                collectAssets(entry.getValue());
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                collectAssets(item);
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value.startsWith("/app-assets/")) {
                assetPaths.add(value);
            }
        }
    }

    boolean isAsset(String path) {
        return assetPaths.contains(path);
    }

    // ---- lookups used by the check-in and share logic ----

    JsonObject spot(int id) {
        return spots.get(id);
    }

    JsonObject spotByName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        for (JsonObject spot : spots.values()) {
            if (name.trim().equals(Http.string(spot, "name"))) {
                return spot;
            }
        }
        return null;
    }

    String routeName(int routeId) {
        JsonObject route = routes.get(routeId);
        return route == null ? "" : Http.string(route, "name");
    }

    int smsSetting(String name, int fallback) {
        JsonObject sms = root.getAsJsonObject("sms");
        return sms != null && sms.has(name) ? sms.get(name).getAsInt() : fallback;
    }

    /** Great-circle (haversine) distance in metres. */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- answers ----

    /** data of app-config: {version, announcement:{enabled,title,message}} as AppLoginClient reads it. */
    JsonObject appConfig() {
        return root.getAsJsonObject("appConfig").deepCopy();
    }

    /** data of HomeResponse: banner, carousel, hotRoutes, recommendRoutes. */
    JsonObject home() {
        JsonObject home = root.getAsJsonObject("home");
        JsonObject data = new JsonObject();
        data.add("banner", home.getAsJsonObject("banner").deepCopy());
        JsonArray carousel = new JsonArray();
        for (JsonElement element : home.getAsJsonArray("carousel")) {
            JsonObject source = element.getAsJsonObject();
            int routeId = source.get("routeId").getAsInt();
            JsonObject route = routes.get(routeId);
            JsonObject item = new JsonObject();
            item.addProperty("id", source.get("id").getAsInt());
            item.addProperty("imageUrl", Http.string(source, "imageUrl"));
            item.addProperty("routeId", routeId);
            // A carousel entry without its own title or text takes the route's.
            item.addProperty("title", firstNonEmpty(Http.string(source, "title"), Http.string(route, "name")));
            item.addProperty("description", firstNonEmpty(Http.string(source, "description"), Http.string(route, "description")));
            carousel.add(item);
        }
        data.add("carousel", carousel);
        data.add("hotRoutes", routeCards(home.getAsJsonArray("hotRouteIds")));
        data.add("recommendRoutes", routeCards(home.getAsJsonArray("recommendRouteIds")));
        return data;
    }

    private JsonArray routeCards(JsonArray ids) {
        JsonArray cards = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject route = routes.get(id.getAsInt());
            if (route == null) {
                continue;
            }
            JsonObject card = new JsonObject();
            card.addProperty("routeId", route.get("id").getAsInt());
            card.addProperty("id", route.get("id").getAsInt());
            card.addProperty("title", Http.string(route, "name"));
            card.addProperty("name", Http.string(route, "name"));
            card.addProperty("coverUrl", Http.string(route, "coverUrl"));
            card.addProperty("description", Http.string(route, "description"));
            cards.add(card);
        }
        return cards;
    }

    /** data of SpotListResponse: a plain array of SpotItem. */
    JsonArray spotList() {
        JsonArray list = new JsonArray();
        for (JsonObject spot : spots.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", spot.get("id").getAsInt());
            item.addProperty("name", Http.string(spot, "name"));
            item.addProperty("type", Http.string(spot, "type"));
            item.addProperty("address", Http.string(spot, "address"));
            item.addProperty("latitude", spot.get("latitude").getAsDouble());
            item.addProperty("longitude", spot.get("longitude").getAsDouble());
            item.addProperty("routeId", spot.get("routeId").getAsInt());
            item.addProperty("routeName", routeName(spot.get("routeId").getAsInt()));
            item.addProperty("fenceRadius", spot.get("fenceRadius").getAsInt());
            item.add("images", copyArray(spot, "images"));
            list.add(item);
        }
        return list;
    }

    /** data of SpotDetailResponse, or null for an unknown id. */
    JsonObject spotDetail(int id) {
        JsonObject spot = spots.get(id);
        if (spot == null) {
            return null;
        }
        double latitude = spot.get("latitude").getAsDouble();
        double longitude = spot.get("longitude").getAsDouble();
        JsonObject origin = root.getAsJsonObject("distanceOrigin");
        double meters = distanceMeters(origin.get("latitude").getAsDouble(), origin.get("longitude").getAsDouble(),
                latitude, longitude);
        JsonObject detail = new JsonObject();
        detail.addProperty("id", id);
        detail.addProperty("routeId", spot.get("routeId").getAsInt());
        detail.addProperty("routeName", routeName(spot.get("routeId").getAsInt()));
        detail.addProperty("name", Http.string(spot, "name"));
        detail.addProperty("pinyin", Http.string(spot, "pinyin"));
        detail.addProperty("address", Http.string(spot, "address"));
        detail.addProperty("subtitle", Http.string(spot, "subtitle"));
        detail.addProperty("titleBackground", Http.string(spot, "titleBackground"));
        detail.addProperty("checkInType", Http.string(spot, "checkInType"));
        detail.addProperty("latitude", latitude);
        detail.addProperty("longitude", longitude);
        // City driving: roads about 1.3 times the straight line, at about 25 km/h.
        detail.addProperty("driveMinutes", Math.max(1, (int) Math.ceil(meters * 1.3 / 1000.0 / 25.0 * 60.0)));
        detail.addProperty("distanceText", "距" + Http.string(origin, "name") + formatDistance(meters));
        detail.add("contentBlocks", copyArray(spot, "contentBlocks"));
        detail.add("tags", copyArray(spot, "tags"));
        return detail;
    }

    private static String formatDistance(double meters) {
        if (meters < 1000) {
            return " " + Math.round(meters) + " 米";
        }
        return String.format(Locale.ROOT, " %.1f 公里", meters / 1000.0);
    }

    /** data of RouteDetailResponse, or null for an unknown id. */
    JsonObject routeDetail(int id) {
        JsonObject route = routes.get(id);
        if (route == null) {
            return null;
        }
        JsonObject detail = new JsonObject();
        detail.addProperty("id", id);
        detail.addProperty("name", Http.string(route, "name"));
        detail.addProperty("hasAncientKnowledge", knowledge.containsKey(id));
        detail.addProperty("headerBackground", Http.string(route, "headerBackground"));
        detail.addProperty("titleBackground", Http.string(route, "titleBackground"));
        detail.add("coverImages", copyArray(route, "coverImages"));
        JsonArray tabs = new JsonArray();
        for (JsonObject spot : spots.values()) {
            if (spot.get("routeId").getAsInt() != id) {
                continue;
            }
            JsonObject tab = new JsonObject();
            tab.addProperty("id", spot.get("id").getAsInt());
            tab.addProperty("name", Http.string(spot, "name"));
            JsonArray images = spot.getAsJsonArray("images");
            tab.addProperty("image", images == null || images.isEmpty() ? "" : images.get(0).getAsString());
            tabs.add(tab);
        }
        detail.add("spots", tabs);
        detail.add("stages", copyArray(route, "stages"));
        detail.add("contentBlocks", copyArray(route, "contentBlocks"));
        return detail;
    }

    /** data of AncientKnowledgeResponse, or null when the route has none. */
    JsonObject ancientKnowledge(int routeId) {
        JsonObject source = knowledge.get(routeId);
        if (source == null) {
            return null;
        }
        JsonObject data = new JsonObject();
        data.addProperty("title", Http.string(source, "title"));
        data.addProperty("headerBackground", Http.string(source, "headerBackground"));
        data.add("sections", copyArray(source, "sections"));
        return data;
    }

    /** data of NewsListResponse: pinned items first, then newest first. */
    JsonObject newsPage(int page, int pageSize, String origin) {
        List<JsonObject> sorted = new ArrayList<>(news.values());
        sorted.sort(Comparator
                .comparing((JsonObject item) -> !item.get("isTop").getAsBoolean())
                .thenComparing((JsonObject item) -> Http.string(item, "publishDate"), Comparator.reverseOrder())
                .thenComparing((JsonObject item) -> item.get("id").getAsInt(), Comparator.reverseOrder()));
        JsonArray list = new JsonArray();
        int from = Math.min(sorted.size(), (page - 1) * pageSize);
        int to = Math.min(sorted.size(), from + pageSize);
        for (JsonObject source : sorted.subList(from, to)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", source.get("id").getAsInt());
            item.addProperty("title", Http.string(source, "title"));
            item.addProperty("coverUrl", Http.string(source, "coverUrl"));
            item.addProperty("h5Url", h5Url(source, origin));
            item.addProperty("contentType", Http.string(source, "contentType"));
            item.addProperty("isTop", source.get("isTop").getAsBoolean());
            item.addProperty("isVideo", source.get("isVideo").getAsBoolean());
            item.addProperty("publishDate", Http.string(source, "publishDate"));
            item.addProperty("summary", Http.string(source, "summary"));
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", sorted.size());
        data.addProperty("page", page);
        data.addProperty("pageSize", pageSize);
        return data;
    }

    /** data of NewsDetailResponse, or null for an unknown id. */
    JsonObject newsDetail(int id, String origin) {
        JsonObject source = news.get(id);
        if (source == null) {
            return null;
        }
        JsonObject detail = new JsonObject();
        detail.addProperty("id", id);
        detail.addProperty("title", Http.string(source, "title"));
        detail.addProperty("coverUrl", Http.string(source, "coverUrl"));
        detail.addProperty("h5Url", h5Url(source, origin));
        detail.addProperty("publishDate", Http.string(source, "publishDate"));
        detail.addProperty("summary", Http.string(source, "summary"));
        detail.addProperty("contentType", Http.string(source, "contentType"));
        detail.add("contentBlocks", copyArray(source, "contentBlocks"));
        return detail;
    }

    /** The news item behind an /h5/news/{id} page, or null when that id has no H5 page. */
    JsonObject h5News(int id) {
        JsonObject source = news.get(id);
        return source != null && ("/h5/news/" + id).equals(Http.string(source, "h5Path")) ? source : null;
    }

    /** The app opens the H5 URL in a WebView as is, so it is made absolute on this server. */
    private static String h5Url(JsonObject source, String origin) {
        String path = Http.string(source, "h5Path");
        return path.isEmpty() ? "" : origin + path;
    }

    private static JsonArray copyArray(JsonObject source, String name) {
        JsonArray array = source.getAsJsonArray(name);
        return array == null ? new JsonArray() : array.deepCopy();
    }

    private static String firstNonEmpty(String first, String second) {
        return first == null || first.isEmpty() ? second : first;
    }
}
