/*
 * Declares one call that loads home-screen content as a DataResult.
 */
package com.zenleno.study.data.repository;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.home.model.HomeResponse;

public interface HomeRepository {
    DataResult<HomeResponse> getHome();
}
