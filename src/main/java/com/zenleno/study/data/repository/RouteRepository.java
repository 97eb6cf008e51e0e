/*
 * Declares loading one route's details by numeric route id as a DataResult.
 */
package com.zenleno.study.data.repository;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.route.model.RouteDetailResponse;

public interface RouteRepository {
    DataResult<RouteDetailResponse> getRouteDetail(int routeId);
}
