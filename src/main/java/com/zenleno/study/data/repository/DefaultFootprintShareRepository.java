/*
 * Creates a server-side footprint share from one stored check-in record. createShare copies the
 * record's server id, spot, route, note and photo list into a request and sends it through
 * ApiCallExecutor. It then rewrites the returned page address against the configured API base URL.
 * The helpers turn unusable input into neutral values instead of errors: a null id, an empty image
 * list or an empty address.
 */
package com.zenleno.study.data.repository;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zenleno.study.data.config.AppEnvironment;
import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.remote.ApiCallExecutor;
import com.zenleno.study.data.remote.ApiClient;
import com.zenleno.study.data.remote.AppApiService;
import com.zenleno.study.data.result.DataError;
import com.zenleno.study.data.result.DataErrorType;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.footprint.model.FootprintShareCreateRequest;
import com.zenleno.study.ui.footprint.model.FootprintShareResponse;
import com.zenleno.study.util.GsonUtil;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DefaultFootprintShareRepository implements FootprintShareRepository {

    /**
     * Built once so that Gson can read the stored photo JSON as a list of strings, even though
     * generic types are erased at runtime.
     */
    private static final Type STRING_LIST_TYPE = new TypeToken<List<String>>() {
    }.getType();

    private final Context appContext;

    public DefaultFootprintShareRepository(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public DataResult<FootprintShareResponse> createShare(CheckInRecordEntity record, boolean generateAiFeeling) {
        // A null record fails at once as a LOCAL_DATA error, and no network call is made.
        if (record == null) {
            return DataResult.failure(new DataError(
                    DataErrorType.LOCAL_DATA,
                    0,
                    "Missing footprint record",
                    "",
                    "footprint_share"
            ));
        }

        FootprintShareCreateRequest request = new FootprintShareCreateRequest();
        // A missing or non-numeric server id gives null, so records with no usable server id send
        // a null check-in id.
        request.checkInRecordId = parseServerRecordId(record.serverRecordId);
        request.spotName = record.spotName;
        request.routeName = record.routeName;
        request.feeling = record.note;
        request.generateAiFeeling = generateAiFeeling;
        request.imageUrls = parseImages(record.photoPathsJson);

        DataResult<FootprintShareResponse> result = ApiCallExecutor.execute(api().createFootprintShare(request));
        FootprintShareResponse response = result.getData();
        // Only a response with a data body has its page address resolved; the same result object
        // is returned, now holding the rewritten address.
        if (response != null && response.data != null) {
            response.data.h5Url = resolveServerUrl(response.data.h5Url);
        }
        return result;
    }

    private AppApiService api() {
        return ApiClient.appApiService(appContext);
    }

    private Integer parseServerRecordId(String serverRecordId) {
        if (TextUtils.isEmpty(serverRecordId)) {
            return null;
        }
        try {
            return Integer.valueOf(serverRecordId);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Empty JSON, or JSON that GsonUtil turns into null, gives a new empty list, so the request
     * gets a list rather than null in those cases.
     */
    private List<String> parseImages(String photoPathsJson) {
        if (TextUtils.isEmpty(photoPathsJson)) {
            return new ArrayList<>();
        }
        List<String> images = GsonUtil.fromJson(photoPathsJson, STRING_LIST_TYPE);
        return images == null ? new ArrayList<>() : images;
    }

    /**
     * Resolves the address against the API base. A path that starts with a slash replaces the
     * base's path, a plain relative path is joined to it, and an absolute address is kept as it
     * is. Empty input gives an empty string. If URI cannot parse the base or the raw text, the raw
     * text is returned unchanged.
     */
    private String resolveServerUrl(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return "";
        }
        try {
            URI base = URI.create(AppEnvironment.getApiBaseUrl(appContext));
            return base.resolve(rawUrl).toString();
        } catch (IllegalArgumentException ignored) {
            return rawUrl;
        }
    }
}
