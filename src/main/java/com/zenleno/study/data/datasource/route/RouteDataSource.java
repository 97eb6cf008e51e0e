package com.zenleno.study.data.datasource.route;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.route.model.RouteDetailResponse;

/**
 * Contract for loading one route's detail by id as a DataResult.
 */
public interface RouteDataSource {
    DataResult<RouteDetailResponse> getRouteDetail(int id);
}
