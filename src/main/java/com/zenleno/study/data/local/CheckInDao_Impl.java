/*
 * Stores and reads check-in records in the check_in_records table through a RoomDatabase,
 * implementing CheckInDao. The constructor prepares one insertion adapter and two reusable
 * statements that the write methods borrow and hand back. The three read methods each build a
 * pooled query, map every column of the cursor onto a new CheckInRecordEntity, and release the
 * cursor and the query in finally. Every write runs inside its own transaction, which is committed
 * only after the statement succeeds, so an exception leaves the table unchanged.
 */
package com.zenleno.study.data.local;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CheckInDao_Impl implements CheckInDao {
  // Database every method runs against; it supplies the transactions, the query path and the
  // statement pools below.
  private final RoomDatabase __db;

  // Writes a whole entity as one new row; the bind order inside it must match the column list of
  // its INSERT.
  private final EntityInsertionAdapter<CheckInRecordEntity> __insertionAdapterOfCheckInRecordEntity;

  // Reusable compiled DELETE for all rows, borrowed and returned by deleteAll.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reusable compiled UPDATE for the sync fields of one row, borrowed and returned by
  // updateSyncStatus.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSyncStatus;

  public CheckInDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCheckInRecordEntity = new EntityInsertionAdapter<CheckInRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so that SQLite assigns the key, as the
        // autoGenerate primary key needs; a new entity with id 0 gets, for example, 8 when 7 is
        // the largest id yet used. OR ABORT makes a duplicate non-zero id throw instead of
        // replacing the row.
        return "INSERT OR ABORT INTO `check_in_records` (`id`,`checkInType`,`spotId`,`routeName`,`routeId`,`spotName`,`latitude`,`longitude`,`checkInTime`,`note`,`photoPathsJson`,`createdAt`,`updatedAt`,`clientRecordId`,`serverRecordId`,`syncStatus`,`syncRetryCount`,`lastSyncAt`,`lastSyncError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CheckInRecordEntity entity) {
        // Index 1 is the id placeholder wrapped in nullif, and each following index is the column
        // in the same position of the INSERT list. Reordering either side shifts values into the
        // wrong columns.
        statement.bindLong(1, entity.id);
        // Nullable string fields bind SQL NULL rather than passing null to bindString.
        if (entity.checkInType == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.checkInType);
        }
        statement.bindLong(3, entity.spotId);
        if (entity.routeName == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.routeName);
        }
        statement.bindLong(5, entity.routeId);
        if (entity.spotName == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.spotName);
        }
        statement.bindDouble(7, entity.latitude);
        statement.bindDouble(8, entity.longitude);
        statement.bindLong(9, entity.checkInTime);
        if (entity.note == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.note);
        }
        if (entity.photoPathsJson == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.photoPathsJson);
        }
        statement.bindLong(12, entity.createdAt);
        statement.bindLong(13, entity.updatedAt);
        if (entity.clientRecordId == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.clientRecordId);
        }
        if (entity.serverRecordId == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.serverRecordId);
        }
        // An entity that never set syncStatus stores 0, which equals SYNC_PENDING.
        statement.bindLong(16, entity.syncStatus);
        statement.bindLong(17, entity.syncRetryCount);
        statement.bindLong(18, entity.lastSyncAt);
        if (entity.lastSyncError == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.lastSyncError);
        }
      }
    };
    // Created once per DAO; each call borrows this compiled statement through acquire and gives it
    // back through release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row in one statement, with no WHERE clause.
        final String _query = "DELETE FROM check_in_records";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSyncStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders 1 to 6 set the sync fields and updatedAt, and placeholder 7 selects the row
        // by id; updateSyncStatus binds them in that order.
        final String _query = "UPDATE check_in_records SET syncStatus = ?, serverRecordId = ?, syncRetryCount = ?, lastSyncAt = ?, lastSyncError = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final CheckInRecordEntity entity) {
    // Room's guard against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's id, including the one SQLite assigned when entity.id was 0. If the
      // insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
      // back.
      final long _result = __insertionAdapterOfCheckInRecordEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on success and on failure alike, so the transaction is always closed.
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The borrowed statement must go back through release in the outer finally, even if the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // Result is the number of rows removed, which is 0 for an empty table.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int updateSyncStatus(final long id, final int syncStatus, final String serverRecordId,
      final int retryCount, final long lastSyncAt, final String lastSyncError, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    // Parameters are bound before the transaction opens; the statement is released in the outer
    // finally.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSyncStatus.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, syncStatus);
    _argIndex = 2;
    // A null serverRecordId writes NULL and clears any id the row already had, so callers that
    // want to keep the server id must pass it again.
    if (serverRecordId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverRecordId);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, retryCount);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, lastSyncAt);
    _argIndex = 5;
    // A null lastSyncError likewise clears the stored error text.
    if (lastSyncError == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lastSyncError);
    }
    _argIndex = 6;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 7;
    // The id goes last because it fills the WHERE placeholder after the six SET placeholders.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // Returns the number of updated rows: 1 when the id exists and 0 when no row has it, since
        // id is the primary key.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateSyncStatus.release(_stmt);
    }
  }

  @Override
  public List<CheckInRecordEntity> queryAllDesc() {
    // Newest check-in comes first; rows with equal checkInTime come back in no set order.
    final String _sql = "SELECT * FROM check_in_records ORDER BY checkInTime DESC";
    // Pooled query with 0 bound arguments; it is released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the mapping does not depend on the column order of
      // SELECT *. A missing column throws here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCheckInType = CursorUtil.getColumnIndexOrThrow(_cursor, "checkInType");
      final int _cursorIndexOfSpotId = CursorUtil.getColumnIndexOrThrow(_cursor, "spotId");
      final int _cursorIndexOfRouteName = CursorUtil.getColumnIndexOrThrow(_cursor, "routeName");
      final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
      final int _cursorIndexOfSpotName = CursorUtil.getColumnIndexOrThrow(_cursor, "spotName");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCheckInTime = CursorUtil.getColumnIndexOrThrow(_cursor, "checkInTime");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfPhotoPathsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPathsJson");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
      final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
      final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
      final int _cursorIndexOfSyncRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "syncRetryCount");
      final int _cursorIndexOfLastSyncAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncAt");
      final int _cursorIndexOfLastSyncError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncError");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<CheckInRecordEntity> _result = new ArrayList<CheckInRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CheckInRecordEntity _item = new CheckInRecordEntity();
        // Numeric columns are read straight into primitive fields, while each string column is
        // checked with isNull first so that SQL NULL maps to Java null.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfCheckInType)) {
          _item.checkInType = null;
        } else {
          _item.checkInType = _cursor.getString(_cursorIndexOfCheckInType);
        }
        // spotId and routeId were written with bindLong but are read as int, matching their int
        // fields.
        _item.spotId = _cursor.getInt(_cursorIndexOfSpotId);
        if (_cursor.isNull(_cursorIndexOfRouteName)) {
          _item.routeName = null;
        } else {
          _item.routeName = _cursor.getString(_cursorIndexOfRouteName);
        }
        _item.routeId = _cursor.getInt(_cursorIndexOfRouteId);
        if (_cursor.isNull(_cursorIndexOfSpotName)) {
          _item.spotName = null;
        } else {
          _item.spotName = _cursor.getString(_cursorIndexOfSpotName);
        }
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        // Time columns are read with getLong, keeping the full 64-bit value written by bindLong.
        _item.checkInTime = _cursor.getLong(_cursorIndexOfCheckInTime);
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        if (_cursor.isNull(_cursorIndexOfPhotoPathsJson)) {
          _item.photoPathsJson = null;
        } else {
          _item.photoPathsJson = _cursor.getString(_cursorIndexOfPhotoPathsJson);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
          _item.clientRecordId = null;
        } else {
          _item.clientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
        }
        if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
          _item.serverRecordId = null;
        } else {
          _item.serverRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
        }
        _item.syncStatus = _cursor.getInt(_cursorIndexOfSyncStatus);
        _item.syncRetryCount = _cursor.getInt(_cursorIndexOfSyncRetryCount);
        _item.lastSyncAt = _cursor.getLong(_cursorIndexOfLastSyncAt);
        if (_cursor.isNull(_cursorIndexOfLastSyncError)) {
          _item.lastSyncError = null;
        } else {
          _item.lastSyncError = _cursor.getString(_cursorIndexOfLastSyncError);
        }
        // Each row becomes a new entity, so changing one returned object does not affect the
        // others.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query both run even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CheckInRecordEntity queryById(final long id) {
    // LIMIT 1 stops after the first match; id is the primary key, so at most one row matches
    // anyway.
    final String _sql = "SELECT * FROM check_in_records WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id fills the single placeholder acquired above.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCheckInType = CursorUtil.getColumnIndexOrThrow(_cursor, "checkInType");
      final int _cursorIndexOfSpotId = CursorUtil.getColumnIndexOrThrow(_cursor, "spotId");
      final int _cursorIndexOfRouteName = CursorUtil.getColumnIndexOrThrow(_cursor, "routeName");
      final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
      final int _cursorIndexOfSpotName = CursorUtil.getColumnIndexOrThrow(_cursor, "spotName");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCheckInTime = CursorUtil.getColumnIndexOrThrow(_cursor, "checkInTime");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfPhotoPathsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPathsJson");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
      final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
      final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
      final int _cursorIndexOfSyncRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "syncRetryCount");
      final int _cursorIndexOfLastSyncAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncAt");
      final int _cursorIndexOfLastSyncError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncError");
      final CheckInRecordEntity _result;
      // moveToFirst is false when no row has this id, and the method then returns null instead of
      // an entity, so callers must check for null.
      if (_cursor.moveToFirst()) {
        _result = new CheckInRecordEntity();
        // Uses the same column-to-field mapping as queryAllDesc; a new entity field must be added
        // to all three readers and to bind.
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfCheckInType)) {
          _result.checkInType = null;
        } else {
          _result.checkInType = _cursor.getString(_cursorIndexOfCheckInType);
        }
        _result.spotId = _cursor.getInt(_cursorIndexOfSpotId);
        if (_cursor.isNull(_cursorIndexOfRouteName)) {
          _result.routeName = null;
        } else {
          _result.routeName = _cursor.getString(_cursorIndexOfRouteName);
        }
        _result.routeId = _cursor.getInt(_cursorIndexOfRouteId);
        if (_cursor.isNull(_cursorIndexOfSpotName)) {
          _result.spotName = null;
        } else {
          _result.spotName = _cursor.getString(_cursorIndexOfSpotName);
        }
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.checkInTime = _cursor.getLong(_cursorIndexOfCheckInTime);
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _result.note = null;
        } else {
          _result.note = _cursor.getString(_cursorIndexOfNote);
        }
        if (_cursor.isNull(_cursorIndexOfPhotoPathsJson)) {
          _result.photoPathsJson = null;
        } else {
          _result.photoPathsJson = _cursor.getString(_cursorIndexOfPhotoPathsJson);
        }
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
          _result.clientRecordId = null;
        } else {
          _result.clientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
        }
        if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
          _result.serverRecordId = null;
        } else {
          _result.serverRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
        }
        _result.syncStatus = _cursor.getInt(_cursorIndexOfSyncStatus);
        _result.syncRetryCount = _cursor.getInt(_cursorIndexOfSyncRetryCount);
        _result.lastSyncAt = _cursor.getLong(_cursorIndexOfLastSyncAt);
        if (_cursor.isNull(_cursorIndexOfLastSyncError)) {
          _result.lastSyncError = null;
        } else {
          _result.lastSyncError = _cursor.getString(_cursorIndexOfLastSyncError);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CheckInRecordEntity> queryPendingSync(final int syncedStatus) {
    // Returns every row whose status differs from the given one, earliest createdAt first. For
    // example, passing SYNC_SUCCESS (1) returns the rows with SYNC_PENDING (0) and SYNC_FAILED
    // (2).
    final String _sql = "SELECT * FROM check_in_records WHERE syncStatus != ? ORDER BY createdAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The status is bound as a long and compared with !=, so no row that has exactly this status
    // is returned.
    _statement.bindLong(_argIndex, syncedStatus);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCheckInType = CursorUtil.getColumnIndexOrThrow(_cursor, "checkInType");
      final int _cursorIndexOfSpotId = CursorUtil.getColumnIndexOrThrow(_cursor, "spotId");
      final int _cursorIndexOfRouteName = CursorUtil.getColumnIndexOrThrow(_cursor, "routeName");
      final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
      final int _cursorIndexOfSpotName = CursorUtil.getColumnIndexOrThrow(_cursor, "spotName");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCheckInTime = CursorUtil.getColumnIndexOrThrow(_cursor, "checkInTime");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfPhotoPathsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPathsJson");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
      final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
      final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
      final int _cursorIndexOfSyncRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "syncRetryCount");
      final int _cursorIndexOfLastSyncAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncAt");
      final int _cursorIndexOfLastSyncError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncError");
      // Returns an empty list, not null, when every row already has the given status.
      final List<CheckInRecordEntity> _result = new ArrayList<CheckInRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CheckInRecordEntity _item = new CheckInRecordEntity();
        // Uses the same mapping as the other two readers; keep all three in step with the entity.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfCheckInType)) {
          _item.checkInType = null;
        } else {
          _item.checkInType = _cursor.getString(_cursorIndexOfCheckInType);
        }
        _item.spotId = _cursor.getInt(_cursorIndexOfSpotId);
        if (_cursor.isNull(_cursorIndexOfRouteName)) {
          _item.routeName = null;
        } else {
          _item.routeName = _cursor.getString(_cursorIndexOfRouteName);
        }
        _item.routeId = _cursor.getInt(_cursorIndexOfRouteId);
        if (_cursor.isNull(_cursorIndexOfSpotName)) {
          _item.spotName = null;
        } else {
          _item.spotName = _cursor.getString(_cursorIndexOfSpotName);
        }
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.checkInTime = _cursor.getLong(_cursorIndexOfCheckInTime);
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        if (_cursor.isNull(_cursorIndexOfPhotoPathsJson)) {
          _item.photoPathsJson = null;
        } else {
          _item.photoPathsJson = _cursor.getString(_cursorIndexOfPhotoPathsJson);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
          _item.clientRecordId = null;
        } else {
          _item.clientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
        }
        if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
          _item.serverRecordId = null;
        } else {
          _item.serverRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
        }
        _item.syncStatus = _cursor.getInt(_cursorIndexOfSyncStatus);
        _item.syncRetryCount = _cursor.getInt(_cursorIndexOfSyncRetryCount);
        _item.lastSyncAt = _cursor.getLong(_cursorIndexOfLastSyncAt);
        if (_cursor.isNull(_cursorIndexOfLastSyncError)) {
          _item.lastSyncError = null;
        } else {
          _item.lastSyncError = _cursor.getString(_cursorIndexOfLastSyncError);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed because every entity field is a primitive or a String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
