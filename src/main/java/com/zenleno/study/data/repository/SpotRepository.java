/*
 * Declares the spot calls: the full spot list, and one spot's details by numeric id.
 */
package com.zenleno.study.data.repository;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.map.model.SpotListResponse;
import com.zenleno.study.ui.spot.model.SpotDetailResponse;

public interface SpotRepository {
    DataResult<SpotListResponse> getSpotList();

    DataResult<SpotDetailResponse> getSpotDetail(int spotId);
}
