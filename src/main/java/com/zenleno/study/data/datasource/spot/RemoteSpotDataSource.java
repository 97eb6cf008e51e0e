/*
 * Network-backed spot source serving the spot list for the map and single spot details; each
 * method gets the API service from ApiClient and has ApiCallExecutor produce the DataResult.
 */
package com.zenleno.study.data.datasource.spot;

import android.content.Context;

import com.zenleno.study.data.remote.ApiCallExecutor;
import com.zenleno.study.data.remote.ApiClient;
import com.zenleno.study.data.remote.AppApiService;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.map.model.SpotListResponse;
import com.zenleno.study.ui.spot.model.SpotDetailResponse;

public class RemoteSpotDataSource implements SpotDataSource {
    private final Context appContext;

    public RemoteSpotDataSource(Context context) {
        // Keeps only the application context, not the caller's.
        appContext = context.getApplicationContext();
    }

    @Override
    public DataResult<SpotListResponse> getSpotList() {
        return ApiCallExecutor.execute(api().getSpotList());
    }

    @Override
    public DataResult<SpotDetailResponse> getSpotDetail(int id) {
        return ApiCallExecutor.execute(api().getSpotDetail(id));
    }

    /**
     * Looked up from ApiClient on each call instead of cached in a field.
     */
    private AppApiService api() {
        return ApiClient.appApiService(appContext);
    }
}
