/*
 * Converts between the check-in API models and CheckInRecordEntity. Server list and detail items
 * become entities marked as already synced, with times parsed from several ISO-like formats and
 * bare image names mapped to bundled drawables when one exists. Entities go the other way into
 * create requests with UTC timestamps and image paths read back from their JSON list. Null inputs
 * yield empty lists, empty requests or null entities instead of exceptions.
 */
package com.zenleno.study.data.datasource.checkin;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.ui.checkin.model.CheckInCreateRequest;
import com.zenleno.study.ui.footprint.model.CheckInDetailResponse;
import com.zenleno.study.ui.footprint.model.CheckInListResponse;
import com.zenleno.study.util.GsonUtil;
import com.zenleno.study.util.ImageSourceUtil;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class CheckInRemoteMapper {

    /**
     * Gson type token for List<String>, needed because the element type is erased at runtime.
     */
    private static final Type STRING_LIST_TYPE = new TypeToken<List<String>>() {
    }.getType();

    private CheckInRemoteMapper() {
    }

    static List<CheckInRecordEntity> toEntityList(Context context, CheckInListResponse response) {
        List<CheckInRecordEntity> records = new ArrayList<>();
        if (response == null || response.data == null || response.data.list == null) {
            return records;
        }
        // Items that map to null (null entries) are skipped, so the list may be shorter than the
        // response.
        for (CheckInListResponse.CheckInItem item : response.data.list) {
            CheckInRecordEntity record = toEntity(context, item);
            if (record != null) {
                records.add(record);
            }
        }
        return records;
    }

    static CheckInRecordEntity toEntity(Context context, CheckInDetailResponse response) {
        if (response == null) {
            return null;
        }
        return toEntity(context, response.data);
    }

    static CheckInRecordEntity toEntity(Context context, CheckInListResponse.CheckInItem item) {
        if (item == null) {
            return null;
        }
        CheckInRecordEntity entity = new CheckInRecordEntity();
        entity.id = item.id;
        entity.spotId = item.spotId;
        entity.routeId = item.routeId;
        entity.latitude = item.latitude;
        entity.longitude = item.longitude;
        entity.checkInType = safeText(item.checkInType);
        entity.routeName = safeText(item.routeName);
        entity.spotName = safeText(item.spotName);
        entity.checkInTime = parseTime(item.checkInTime);
        entity.note = safeText(item.content);
        entity.photoPathsJson = GsonUtil.toJson(resolvePhotos(context, item.images));
        // Remote records use the server check-in time as their creation and update time.
        entity.createdAt = entity.checkInTime;
        entity.updatedAt = entity.checkInTime;
        // Example: server id 42 gives clientRecordId "remote-42" and serverRecordId "42".
        entity.clientRecordId = "remote-" + item.id;
        // Records read from the server are stored as SYNC_SUCCESS, with zero retries and lastSyncAt
        // set to the current time.
        entity.syncStatus = CheckInRecordEntity.SYNC_SUCCESS;
        entity.syncRetryCount = 0;
        entity.lastSyncAt = System.currentTimeMillis();
        entity.lastSyncError = "";
        entity.serverRecordId = String.valueOf(item.id);
        return entity;
    }

    static CheckInCreateRequest toCreateRequest(CheckInRecordEntity record) {
        CheckInCreateRequest request = new CheckInCreateRequest();
        if (record == null) {
            return request;
        }
        request.spotId = record.spotId;
        request.routeId = record.routeId;
        request.spotName = safeText(record.spotName);
        request.routeName = safeText(record.routeName);
        request.checkInType = safeText(record.checkInType);
        // The title is the route name when present, otherwise the spot name, or "" when both are
        // empty.
        request.title = TextUtils.isEmpty(record.routeName) ? safeText(record.spotName) : record.routeName;
        request.content = safeText(record.note);
        request.checkInTime = formatTime(record.checkInTime);
        request.latitude = record.latitude;
        request.longitude = record.longitude;
        request.imageUrls = parsePhotoPaths(record.photoPathsJson);
        return request;
    }

    static List<String> parsePhotoPaths(String photoPathsJson) {
        if (TextUtils.isEmpty(photoPathsJson)) {
            return new ArrayList<>();
        }
        // A null result from GsonUtil becomes an empty list.
        List<String> paths = GsonUtil.fromJson(photoPathsJson, STRING_LIST_TYPE);
        return paths == null ? new ArrayList<>() : paths;
    }

    private static List<String> resolvePhotos(Context context, List<CheckInListResponse.CheckInImage> images) {
        List<String> photos = new ArrayList<>();
        if (images == null) {
            return photos;
        }
        for (CheckInListResponse.CheckInImage image : images) {
            // A null image is passed on as "", which resolves to "" and is dropped.
            String resolved = resolvePhotoSource(context, image == null ? "" : image.url);
            if (!TextUtils.isEmpty(resolved)) {
                photos.add(resolved);
            }
        }
        return photos;
    }

    private static String resolvePhotoSource(Context context, String source) {
        // Without a Context no photo is resolved, so every image of the item is dropped.
        if (context == null || TextUtils.isEmpty(source)) {
            return "";
        }
        String trimmed = source.trim();
        // Only a bare name without a known scheme or leading slash is looked up as a drawable.
        if (!trimmed.startsWith("http://")
                && !trimmed.startsWith("https://")
                && !trimmed.startsWith("content://")
                && !trimmed.startsWith("file://")
                && !trimmed.startsWith("android.resource://")
                && !trimmed.startsWith("/")) {
            int dotIndex = trimmed.lastIndexOf('.');
            // Example: "lake_view.jpg" is looked up as drawable "lake_view"; a name starting with
            // a dot such as ".png" is looked up whole. When no drawable matches, the trimmed text
            // is kept.
            String name = dotIndex > 0 ? trimmed.substring(0, dotIndex) : trimmed;
            int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (resId != 0) {
                return ImageSourceUtil.fromDrawable(context, resId);
            }
        }
        return trimmed;
    }

    private static long parseTime(String value) {
        if (TextUtils.isEmpty(value)) {
            // A missing time falls back on the current time instead of failing the record.
            return System.currentTimeMillis();
        }
        // Formats are tried from most to least precise: milliseconds with an offset such as "Z" or
        // "+08:00", then no milliseconds, then a plain "yyyy-MM-dd HH:mm:ss" read in the device's
        // default time zone. A value none of them matches also becomes the current time.
        long parsed = tryParse(value, "yyyy-MM-dd'T'HH:mm:ss.SSSX");
        if (parsed > 0) {
            return parsed;
        }
        parsed = tryParse(value, "yyyy-MM-dd'T'HH:mm:ssX");
        if (parsed > 0) {
            return parsed;
        }
        parsed = tryParse(value, "yyyy-MM-dd HH:mm:ss");
        return parsed > 0 ? parsed : System.currentTimeMillis();
    }

    private static long tryParse(String value, String pattern) {
        try {
            // A new formatter is built on each call, since SimpleDateFormat keeps mutable parsing
            // state.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            Date date = format.parse(value);
            return date == null ? -1L : date.getTime();
        } catch (ParseException ignored) {
            return -1L;
        }
    }

    private static String formatTime(long value) {
        // The trailing Z is a literal that holds because the zone is set to UTC; for example 0
        // becomes "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(value));
    }

    private static String safeText(String value) {
        return value == null ? "" : value;
    }
}
