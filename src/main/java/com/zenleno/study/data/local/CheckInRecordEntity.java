/*
 * A Room entity for one row of check_in_records, holding a check-in's place, time, note and photo
 * paths together with its upload state; an id of 0 lets the database assign the key on insert.
 */
package com.zenleno.study.data.local;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "check_in_records")
public class CheckInRecordEntity {
    /** 同步状态：待上传 */
    public static final int SYNC_PENDING = 0;
    /** 同步状态：同步成功 */
    public static final int SYNC_SUCCESS = 1;
    /** 同步状态：同步失败，等待重试 */
    public static final int SYNC_FAILED = 2;

    @PrimaryKey(autoGenerate = true)
    public long id;

    public String checkInType;
    public int spotId;
    public String routeName;
    public int routeId;
    public String spotName;
    public double latitude;
    public double longitude;
    public long checkInTime;
    public String note;
    public String photoPathsJson;
    public long createdAt;
    public long updatedAt;
    public String clientRecordId;
    public String serverRecordId;
    /**
     * Holds one of the SYNC_ constants; queryPendingSync returns the rows whose value differs from
     * the one it is given.
     */
    public int syncStatus;
    public int syncRetryCount;
    public long lastSyncAt;
    public String lastSyncError;
}
