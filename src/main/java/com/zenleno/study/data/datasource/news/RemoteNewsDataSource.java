/*
 * Network-backed news source; both methods get the API service from ApiClient and let
 * ApiCallExecutor turn the call into a DataResult.
 */
package com.zenleno.study.data.datasource.news;

import android.content.Context;

import com.zenleno.study.data.remote.ApiCallExecutor;
import com.zenleno.study.data.remote.ApiClient;
import com.zenleno.study.data.remote.AppApiService;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.news.model.NewsDetailResponse;
import com.zenleno.study.ui.news.model.NewsListResponse;

public class RemoteNewsDataSource implements NewsDataSource {
    private final Context appContext;

    public RemoteNewsDataSource(Context context) {
        // Keeps only the application context, not the caller's.
        appContext = context.getApplicationContext();
    }

    @Override
    public DataResult<NewsListResponse> getNewsList() {
        // The list call always sends the fixed arguments 1 and 20; the interface gives callers no
        // way to pass other values.
        return ApiCallExecutor.execute(api().getNewsList(1, 20));
    }

    @Override
    public DataResult<NewsDetailResponse> getNewsDetail(int id) {
        return ApiCallExecutor.execute(api().getNewsDetail(id));
    }

    private AppApiService api() {
        return ApiClient.appApiService(appContext);
    }
}
