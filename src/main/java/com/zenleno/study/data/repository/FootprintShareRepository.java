/*
 * Declares the single operation that requests a share for one check-in record, with a flag for
 * generating an AI feeling.
 */
package com.zenleno.study.data.repository;

import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.footprint.model.FootprintShareResponse;

public interface FootprintShareRepository {

    DataResult<FootprintShareResponse> createShare(CheckInRecordEntity record, boolean generateAiFeeling);
}
