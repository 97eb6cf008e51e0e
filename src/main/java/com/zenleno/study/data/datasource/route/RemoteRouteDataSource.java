/*
 * Network-backed route source: the id goes straight to the API service's route detail call, and
 * ApiCallExecutor wraps the call's outcome in a DataResult.
 */
package com.zenleno.study.data.datasource.route;

import android.content.Context;

import com.zenleno.study.data.remote.ApiCallExecutor;
import com.zenleno.study.data.remote.ApiClient;
import com.zenleno.study.data.remote.AppApiService;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.route.model.RouteDetailResponse;

public class RemoteRouteDataSource implements RouteDataSource {
    private final Context appContext;

    public RemoteRouteDataSource(Context context) {
        // Keeps only the application context, not the caller's.
        appContext = context.getApplicationContext();
    }

    @Override
    public DataResult<RouteDetailResponse> getRouteDetail(int id) {
        return ApiCallExecutor.execute(api().getRouteDetail(id));
    }

    private AppApiService api() {
        return ApiClient.appApiService(appContext);
    }
}
