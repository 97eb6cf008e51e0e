/*
 * Network-backed home source: it gets the API service from ApiClient and hands the home call to
 * ApiCallExecutor, which turns it into a DataResult.
 */
package com.zenleno.study.data.datasource.home;

import android.content.Context;

import com.zenleno.study.data.remote.ApiCallExecutor;
import com.zenleno.study.data.remote.ApiClient;
import com.zenleno.study.data.remote.AppApiService;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.home.model.HomeResponse;

public class RemoteHomeDataSource implements HomeDataSource {
    private final Context appContext;

    public RemoteHomeDataSource(Context context) {
        // Keeps the application context, not the caller's, so this object holds no shorter-lived
        // component.
        appContext = context.getApplicationContext();
    }

    @Override
    public DataResult<HomeResponse> getHome() {
        return ApiCallExecutor.execute(api().getHome());
    }

    private AppApiService api() {
        return ApiClient.appApiService(appContext);
    }
}
