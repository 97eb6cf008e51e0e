/*
 * Remote side of check-ins: create validates the location with the server, uploads any local
 * images, then posts the record; list and detail fetch records and map them to entities through
 * CheckInRemoteMapper. Each call goes through ApiCallExecutor and returns a DataResult, and the
 * service is fetched from ApiClient with the application context for every request.
 */
package com.zenleno.study.data.datasource.checkin;

import android.content.Context;

import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.remote.ApiCallExecutor;
import com.zenleno.study.data.remote.ApiClient;
import com.zenleno.study.data.remote.AppApiService;
import com.zenleno.study.data.result.DataError;
import com.zenleno.study.data.result.DataErrorType;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.checkin.model.CheckInCreateRequest;
import com.zenleno.study.ui.footprint.model.CheckInDetailResponse;
import com.zenleno.study.ui.footprint.model.CheckInListResponse;
import com.zenleno.study.util.GsonUtil;

import java.util.List;

public class RemoteCheckInDataSource {

    private final Context appContext;

    public RemoteCheckInDataSource(Context context) {
        // The application context is kept so the data source does not hold on to an activity.
        appContext = context.getApplicationContext();
    }

    public DataResult<CheckInRecordEntity> create(CheckInRecordEntity record) {
        CheckInCreateRequest request = CheckInRemoteMapper.toCreateRequest(record);
        // Location validation runs first, so a rejected check-in causes no image uploads.
        DataResult validation = ApiCallExecutor.execute(api().validateCheckInLocation(request));
        if (!validation.isSuccess()) {
            return DataResult.failure(validation.getError());
        }
        DataResult<List<String>> resolvedImages = CheckInImageUploader.uploadLocalImages(
                appContext,
                api(),
                request.imageUrls);
        if (!resolvedImages.isSuccess()) {
            return DataResult.failure(resolvedImages.getError());
        }
        // Uploaded URLs replace local paths both in the request and in the caller's record, so the
        // record keeps server URLs after a successful upload even if the create call then fails.
        request.imageUrls = resolvedImages.getData();
        record.photoPathsJson = GsonUtil.toJson(request.imageUrls);
        DataResult<CheckInDetailResponse> result = ApiCallExecutor.execute(api().createCheckIn(request));
        // The endpoint string only labels the error when the response cannot be mapped.
        return mapDetail(result, "/api/v1/checkins");
    }

    public DataResult<List<CheckInRecordEntity>> list(int page, int pageSize) {
        DataResult<CheckInListResponse> result = ApiCallExecutor.execute(api().getCheckInList(page, pageSize));
        if (!result.isSuccess()) {
            return DataResult.failure(result.getError());
        }
        List<CheckInRecordEntity> records = CheckInRemoteMapper.toEntityList(appContext, result.getData());
        if (records == null) {
            return mappingFailure("/api/v1/checkins");
        }
        return DataResult.success(records);
    }

    public DataResult<CheckInRecordEntity> detail(long id) {
        DataResult<CheckInDetailResponse> result = ApiCallExecutor.execute(api().getCheckInDetail(id));
        return mapDetail(result, "/api/v1/checkins/" + id);
    }

    private DataResult<CheckInRecordEntity> mapDetail(DataResult<CheckInDetailResponse> result, String endpoint) {
        if (!result.isSuccess()) {
            return DataResult.failure(result.getError());
        }
        CheckInRecordEntity record = CheckInRemoteMapper.toEntity(appContext, result.getData());
        if (record == null) {
            return mappingFailure(endpoint);
        }
        return DataResult.success(record);
    }

    /**
     * A successful call with no mappable data is reported as EMPTY_BODY with HTTP status 200.
     */
    private static <T> DataResult<T> mappingFailure(String endpoint) {
        return DataResult.failure(new DataError(
                DataErrorType.EMPTY_BODY,
                200,
                "Check-in response data is unavailable",
                "",
                endpoint));
    }

    private AppApiService api() {
        return ApiClient.appApiService(appContext);
    }
}
