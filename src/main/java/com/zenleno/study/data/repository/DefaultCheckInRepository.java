/*
 * Combines a remote check-in service with the local database store so that records survive offline
 * use. Inserts go to the server first, and the returned record is cached locally as synced; a
 * network or 5xx failure stores the entity locally as pending instead. Listing first pushes
 * pending rows to the server, then reads one server page and puts any rows still pending in front
 * of it. Single lookups return unsynced local rows directly; otherwise they ask the server and
 * fall back to the local copy. Deletes and sync-status updates touch only the local store.
 */
package com.zenleno.study.data.repository;

import android.content.Context;
import android.text.TextUtils;

import com.zenleno.study.data.datasource.checkin.RemoteCheckInDataSource;
import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.result.DataError;
import com.zenleno.study.data.result.DataErrorType;
import com.zenleno.study.data.result.DataResult;

import java.util.ArrayList;
import java.util.List;

public class DefaultCheckInRepository implements CheckInRepository {

    /**
     * queryAllDesc requests only page 1 with this size, and later pages are never fetched.
     */
    private static final int REMOTE_PAGE_SIZE = 100;

    private final LocalCheckInRepository localRepository;
    private final RemoteCheckInDataSource remoteDataSource;

    public DefaultCheckInRepository(Context context) {
        Context appContext = context.getApplicationContext();
        localRepository = new LocalCheckInRepository(appContext);
        remoteDataSource = new RemoteCheckInDataSource(appContext);
    }

    @Override
    public DataResult<Long> insert(CheckInRecordEntity entity) {
        // The server is tried first; on success the record it returns, not the caller's entity, is
        // the one cached.
        DataResult<CheckInRecordEntity> remoteResult = remoteDataSource.create(entity);
        CheckInRecordEntity remoteRecord = remoteResult.getData();
        if (remoteRecord != null) {
            // The id is reset to 0 so the local database generates its own key. SYNC_SUCCESS marks
            // the cached copy as synced, which queryById relies on.
            remoteRecord.id = 0L;
            remoteRecord.createdAt = System.currentTimeMillis();
            remoteRecord.updatedAt = remoteRecord.createdAt;
            remoteRecord.syncStatus = CheckInRecordEntity.SYNC_SUCCESS;
            remoteRecord.lastSyncAt = remoteRecord.createdAt;
            return localRepository.insert(remoteRecord);
        }
        // With no server record, only a network error or an HTTP status of 500 or more keeps the
        // entity as a local row. For example, a 503 stores it, while a 400 returns a failure and
        // stores nothing.
        if (shouldSavePending(remoteResult.getError())) {
            DataResult<Long> localResult = localRepository.insert(entity);
            if (localResult.hasData()) {
                // The fallback result carries the new local key together with the remote error, so
                // callers can tell that the record was kept but not sent.
                return DataResult.fallback(localResult.getData(), remoteResult.getError());
            }
            // A failed local insert is returned as it is, so its local error replaces the remote
            // one.
            return localResult;
        }
        return DataResult.failure(remoteResult.getError());
    }

    @Override
    public DataResult<Integer> deleteAll() {
        // Only local rows are removed; server copies stay and can appear again in the next
        // queryAllDesc.
        return localRepository.deleteAll();
    }

    @Override
    public DataResult<List<CheckInRecordEntity>> queryAllDesc() {
        // This makes one blocking create call per pending row before the list request starts.
        syncPendingRecords();
        DataResult<List<CheckInRecordEntity>> remoteResult = remoteDataSource.list(1, REMOTE_PAGE_SIZE);
        List<CheckInRecordEntity> remoteRecords = remoteResult.getData();
        if (remoteRecords != null) {
            // A server answer always yields success here, even when the pending rows cannot be
            // read; in that case the merge adds none of them.
            return DataResult.success(mergePendingRecords(remoteRecords));
        }

        // The local table is read only when the server gives no list, and it is marked as a
        // fallback that carries the remote error.
        DataResult<List<CheckInRecordEntity>> localResult = localRepository.queryAllDesc();
        if (localResult.hasData()) {
            return DataResult.fallback(localResult.getData(), remoteResult.getError());
        }
        // When neither side has data, the remote result and its error are returned.
        return remoteResult;
    }

    @Override
    public DataResult<CheckInRecordEntity> queryById(long id) {
        DataResult<CheckInRecordEntity> localResult = localRepository.queryById(id);
        CheckInRecordEntity localRecord = localResult.getData();
        // A local row that is not marked SYNC_SUCCESS, or that has no server id, is returned from
        // the local store with no server call.
        if (localRecord != null && (
                localRecord.syncStatus != CheckInRecordEntity.SYNC_SUCCESS
                        || TextUtils.isEmpty(localRecord.serverRecordId)
        )) {
            return localResult;
        }

        // A synced row is fetched by its numeric server id. When no local row exists, the given id
        // itself is sent: id 42 with no row in the table requests server record 42.
        long remoteId = resolveRemoteId(localRecord, id);
        DataResult<CheckInRecordEntity> remoteResult = remoteDataSource.detail(remoteId);
        if (remoteResult.hasData()) {
            return remoteResult;
        }
        // If the server call fails but a local row was found, that row is returned as a fallback
        // with the remote error.
        if (localRecord != null) {
            return DataResult.fallback(localRecord, remoteResult.getError());
        }
        return remoteResult;
    }

    @Override
    public DataResult<List<CheckInRecordEntity>> queryPendingSync() {
        return localRepository.queryPendingSync();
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
        return localRepository.updateSyncStatus(
                id,
                syncStatus,
                serverRecordId,
                retryCount,
                lastSyncAt,
                lastSyncError,
                updatedAt
        );
    }

    /**
     * Sends each record still waiting for sync, before the server list is read, so the ones the
     * server takes come back in that list. Synchronized because the provider hands this one
     * instance to every screen's executor.
     */
    private synchronized void syncPendingRecords() {
        // When the local query gives no list, the pass ends without any server call.
        List<CheckInRecordEntity> pending = localRepository.queryPendingSync().getData();
        if (pending == null) {
            return;
        }
        for (CheckInRecordEntity record : pending) {
            // On success the row becomes SYNC_SUCCESS, takes the server's record id, keeps its
            // retry count and gets an empty error. On failure it becomes SYNC_FAILED, keeps its
            // old server id, has its retry count raised by one (2 becomes 3) and stores the error
            // message. Both cases stamp the same time for lastSyncAt and updatedAt.
            DataResult<CheckInRecordEntity> result = remoteDataSource.create(record);
            long now = System.currentTimeMillis();
            if (result.hasData()) {
                localRepository.updateSyncStatus(record.id, CheckInRecordEntity.SYNC_SUCCESS,
                        result.getData().serverRecordId, record.syncRetryCount, now, "", now);
            } else {
                localRepository.updateSyncStatus(record.id, CheckInRecordEntity.SYNC_FAILED, record.serverRecordId,
                        record.syncRetryCount + 1, now, result.getError().getMessage(), now);
            }
        }
    }

    /**
     * Decides whether a failed create should still be saved locally. A null error gives false, any
     * NETWORK error gives true, and an HTTP error gives true only at status 500 or above, so 503
     * gives true and 404 gives false.
     */
    static boolean shouldSavePending(DataError error) {
        if (error == null) {
            return false;
        }
        if (error.getType() == DataErrorType.NETWORK) {
            return true;
        }
        return error.getType() == DataErrorType.HTTP && error.getStatusCode() >= 500;
    }

    /**
     * Turns the local row's text server id into the id sent to the server. A null row, a null or
     * empty id, or non-numeric text such as "abc" all give fallbackId, while "17" gives 17.
     */
    static long resolveRemoteId(CheckInRecordEntity localRecord, long fallbackId) {
        if (localRecord == null || localRecord.serverRecordId == null || localRecord.serverRecordId.isEmpty()) {
            return fallbackId;
        }
        try {
            return Long.parseLong(localRecord.serverRecordId);
        } catch (NumberFormatException ignored) {
            return fallbackId;
        }
    }

    /**
     * Builds a new list with the pending local rows first and the server records after them. A
     * failed or empty pending query leaves only the server records.
     */
    private List<CheckInRecordEntity> mergePendingRecords(List<CheckInRecordEntity> remoteRecords) {
        List<CheckInRecordEntity> merged = new ArrayList<>();
        DataResult<List<CheckInRecordEntity>> pendingResult = localRepository.queryPendingSync();
        List<CheckInRecordEntity> pendingRecords = pendingResult.getData();
        if (pendingRecords != null && !pendingRecords.isEmpty()) {
            merged.addAll(pendingRecords);
        }
        merged.addAll(remoteRecords);
        return merged;
    }
}
