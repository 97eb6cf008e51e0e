/*
 * Sets the storage contract for check-in records: insert, list, single lookup, bulk delete, and
 * the pending-sync query and status update that DefaultCheckInRepository's sync pass uses
 * together. Every operation returns a DataResult, so callers read either the data or an error from
 * one object.
 */
package com.zenleno.study.data.repository;

import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.result.DataResult;

import java.util.List;

public interface CheckInRepository {
    /** 写入一条签到记录，返回本地数据库自生成的主键。 */
    DataResult<Long> insert(CheckInRecordEntity entity);

    /** 查询全部签到记录，倒序排列。 */
    DataResult<List<CheckInRecordEntity>> queryAllDesc();

    /** 按主键查询单条签到记录。 */
    DataResult<CheckInRecordEntity> queryById(long id);

    /** 删除全部签到记录，返回删除行数。 */
    DataResult<Integer> deleteAll();

    /** 查询待同步的签到记录。 */
    DataResult<List<CheckInRecordEntity>> queryPendingSync();

    /** 更新签到记录的同步状态和重试信息。 */
    DataResult<Integer> updateSyncStatus(
            long id,
            int syncStatus,
            String serverRecordId,
            int retryCount,
            long lastSyncAt,
            String lastSyncError,
            long updatedAt
    );
}
