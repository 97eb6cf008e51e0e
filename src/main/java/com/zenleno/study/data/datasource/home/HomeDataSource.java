/*
 * Contract for fetching the home screen response wrapped in a DataResult.
 */
package com.zenleno.study.data.datasource.home;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.home.model.HomeResponse;

public interface HomeDataSource {
    DataResult<HomeResponse> getHome();
}
