/*
 * Serves the spot list and single spot details by delegating each call to one remote data source
 * built from the application context. Results pass through unchanged, with no caching.
 */
package com.zenleno.study.data.repository;

import android.content.Context;

import com.zenleno.study.data.datasource.spot.RemoteSpotDataSource;
import com.zenleno.study.data.datasource.spot.SpotDataSource;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.map.model.SpotListResponse;
import com.zenleno.study.ui.spot.model.SpotDetailResponse;

public class DefaultSpotRepository implements SpotRepository {

    private final SpotDataSource remoteDataSource;

    public DefaultSpotRepository(Context context) {
        Context appContext = context.getApplicationContext();
        remoteDataSource = new RemoteSpotDataSource(appContext);
    }

    @Override
    public DataResult<SpotListResponse> getSpotList() {
        return remoteDataSource.getSpotList();
    }

    @Override
    public DataResult<SpotDetailResponse> getSpotDetail(int spotId) {
        // The spot id is forwarded unchanged, and no range check is made here.
        return remoteDataSource.getSpotDetail(spotId);
    }
}
