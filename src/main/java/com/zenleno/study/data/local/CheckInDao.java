/*
 * Declares every access the app makes to check_in_records: adding a record, wiping the table,
 * rewriting one record's sync state, and listing records newest first, by id, or still awaiting
 * sync.
 */
package com.zenleno.study.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/**
 * Queries on the local check-in records; CheckInDao_Impl is Room's generated implementation.
 */
@Dao
public interface CheckInDao {

    /**
     * Returns the row id that SQLite assigns to the AUTOINCREMENT id column.
     */
    @Insert
    long insert(CheckInRecordEntity entity);

    @Query("DELETE FROM check_in_records")
    int deleteAll();

    /**
     * Overwrites all five sync fields and updatedAt in a single statement, so callers must pass
     * the current value of any field they mean to keep. Returns the number of changed rows, which
     * is 0 for an unknown id.
     */
    @Query("UPDATE check_in_records SET syncStatus = :syncStatus, serverRecordId = :serverRecordId, "
            + "syncRetryCount = :retryCount, lastSyncAt = :lastSyncAt, lastSyncError = :lastSyncError, "
            + "updatedAt = :updatedAt WHERE id = :id")
    int updateSyncStatus(long id, int syncStatus, String serverRecordId, int retryCount,
                         long lastSyncAt, String lastSyncError, long updatedAt);

    @Query("SELECT * FROM check_in_records ORDER BY checkInTime DESC")
    List<CheckInRecordEntity> queryAllDesc();

    @Query("SELECT * FROM check_in_records WHERE id = :id LIMIT 1")
    CheckInRecordEntity queryById(long id);

    /**
     * Any status other than syncedStatus counts as pending. Results are ordered oldest created
     * first.
     */
    @Query("SELECT * FROM check_in_records WHERE syncStatus != :syncedStatus ORDER BY createdAt ASC")
    List<CheckInRecordEntity> queryPendingSync(int syncedStatus);
}
