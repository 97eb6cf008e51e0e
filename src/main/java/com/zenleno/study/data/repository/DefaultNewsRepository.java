/*
 * Serves the news list and single news items by passing each call to one remote data source built
 * from the application context. Results, including errors, pass through unchanged, and nothing is
 * stored locally.
 */
package com.zenleno.study.data.repository;

import android.content.Context;

import com.zenleno.study.data.datasource.news.NewsDataSource;
import com.zenleno.study.data.datasource.news.RemoteNewsDataSource;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.news.model.NewsDetailResponse;
import com.zenleno.study.ui.news.model.NewsListResponse;

public class DefaultNewsRepository implements NewsRepository {

    private final NewsDataSource remoteDataSource;

    public DefaultNewsRepository(Context context) {
        Context appContext = context.getApplicationContext();
        remoteDataSource = new RemoteNewsDataSource(appContext);
    }

    @Override
    public DataResult<NewsListResponse> getNewsList() {
        return remoteDataSource.getNewsList();
    }

    @Override
    public DataResult<NewsDetailResponse> getNewsDetail(int newsId) {
        // The news id is forwarded as given; no range check happens here.
        return remoteDataSource.getNewsDetail(newsId);
    }
}
