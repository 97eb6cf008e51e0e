/*
 * Fetches home-screen content by passing the call straight to a remote data source created from
 * the application context. Its DataResult is returned as it is, with no local cache or fallback.
 */
package com.zenleno.study.data.repository;

import android.content.Context;

import com.zenleno.study.data.datasource.home.HomeDataSource;
import com.zenleno.study.data.datasource.home.RemoteHomeDataSource;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.home.model.HomeResponse;

public class DefaultHomeRepository implements HomeRepository {

    private final HomeDataSource remoteDataSource;

    public DefaultHomeRepository(Context context) {
        Context appContext = context.getApplicationContext();
        remoteDataSource = new RemoteHomeDataSource(appContext);
    }

    @Override
    public DataResult<HomeResponse> getHome() {
        return remoteDataSource.getHome();
    }
}
