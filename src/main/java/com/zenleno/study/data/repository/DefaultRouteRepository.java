/*
 * Loads route details for a route id by delegating to a remote data source built once from the
 * application context. Its DataResult is passed back unchanged, and no local copy is kept.
 */
package com.zenleno.study.data.repository;

import android.content.Context;

import com.zenleno.study.data.datasource.route.RemoteRouteDataSource;
import com.zenleno.study.data.datasource.route.RouteDataSource;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.route.model.RouteDetailResponse;

public class DefaultRouteRepository implements RouteRepository {

    private final RouteDataSource remoteDataSource;

    public DefaultRouteRepository(Context context) {
        Context appContext = context.getApplicationContext();
        remoteDataSource = new RemoteRouteDataSource(appContext);
    }

    @Override
    public DataResult<RouteDetailResponse> getRouteDetail(int routeId) {
        return remoteDataSource.getRouteDetail(routeId);
    }
}
