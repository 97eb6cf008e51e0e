/*
 * Contract for spot details by id and for the full spot list, each as a DataResult.
 */
package com.zenleno.study.data.datasource.spot;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.map.model.SpotListResponse;
import com.zenleno.study.ui.spot.model.SpotDetailResponse;

public interface SpotDataSource {
    DataResult<SpotDetailResponse> getSpotDetail(int id);

    DataResult<SpotListResponse> getSpotList();
}
