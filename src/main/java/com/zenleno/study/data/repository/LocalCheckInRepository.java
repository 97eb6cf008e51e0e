/*
 * Implements the check-in contract on the local database alone; each method runs one DAO call
 * through execute. execute turns a null DAO answer into a local-only result and turns any runtime
 * exception into a LOCAL_DATA error. It tags both cases with a source string such as
 * "room/checkins/7" for id 7, so callers get a DataResult instead of an exception.
 * DefaultCheckInRepository uses this class as its offline store.
 */
package com.zenleno.study.data.repository;

import android.content.Context;

import com.zenleno.study.data.local.AppDatabase;
import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.result.DataError;
import com.zenleno.study.data.result.DataErrorType;
import com.zenleno.study.data.result.DataResult;

import java.util.List;

public class LocalCheckInRepository implements CheckInRepository {

    private final AppDatabase database;

    public LocalCheckInRepository(Context context) {
        database = AppDatabase.getInstance(context.getApplicationContext());
    }

    @Override
    public DataResult<Long> insert(CheckInRecordEntity entity) {
        return execute("room/checkins/insert",
                () -> database.checkInDao().insert(entity)
        );
    }

    @Override
    public DataResult<Integer> deleteAll() {
        return execute("room/checkins/delete-all",
                () -> database.checkInDao().deleteAll()
        );
    }

    @Override
    public DataResult<List<CheckInRecordEntity>> queryAllDesc() {
        return execute("room/checkins",
                () -> database.checkInDao().queryAllDesc()
        );
    }

    @Override
    public DataResult<CheckInRecordEntity> queryById(long id) {
        return execute("room/checkins/" + id,
                () -> database.checkInDao().queryById(id)
        );
    }

    @Override
    public DataResult<List<CheckInRecordEntity>> queryPendingSync() {
        // Passes SYNC_SUCCESS, the status DefaultCheckInRepository sets on synced rows, to the
        // pending query.
        return execute("room/checkins/pending",
                () -> database.checkInDao().queryPendingSync(CheckInRecordEntity.SYNC_SUCCESS)
        );
    }

    @Override
    public DataResult<Integer> updateSyncStatus(
            long id,
            int syncStatus,
            String serverRecordId,
            int retryCount,
            long lastSyncAt,
            String lastSyncError,
            long updatedAt
    ) {
        return execute("room/checkins/" + id + "/sync",
                () -> database.checkInDao().updateSyncStatus(
                        id,
                        syncStatus,
                        serverRecordId,
                        retryCount,
                        lastSyncAt,
                        lastSyncError,
                        updatedAt
                )
        );
    }

    /**
     * Runs the operation once. A null answer, such as no row for an id, becomes
     * DataResult.local(null, source) rather than success. Only RuntimeException is caught, and the
     * resulting error keeps the exception message and source with status code 0.
     */
    private <T> DataResult<T> execute(String source, LocalOperation<T> operation) {
        try {
            T data = operation.run();
            if (data == null) {
                return DataResult.local(null, source);
            }
            return DataResult.success(data);
        } catch (RuntimeException e) {
            return DataResult.failure(new DataError(
                    DataErrorType.LOCAL_DATA,
                    0,
                    e.getMessage(),
                    "",
                    source
            ));
        }
    }

    /**
     * Lets each method hand its DAO call to execute as a lambda. Because run declares no checked
     * exceptions, only unchecked ones can reach execute's catch.
     */
    private interface LocalOperation<T> {
        T run();
    }
}
