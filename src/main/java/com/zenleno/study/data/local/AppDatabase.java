/*
 * Keeps a single Room database per process, opened from the file named by DATABASE_NAME, and
 * exposes the check-in table only through checkInDao.
 */
package com.zenleno.study.data.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's local database: check-in records kept on the device, including those still waiting
 * for sync.
 */
@Database(entities = {CheckInRecordEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "study.db";

    // Declared volatile so that a thread reading it outside the lock sees a fully built database
    // once another thread has assigned it.
    private static volatile AppDatabase instance;

    public abstract CheckInDao checkInDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context is passed so the singleton does not hold on to a
                    // caller's Activity. The second null check inside the lock stops two threads
                    // that both passed the first check from building two databases.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .build();
                }
            }
        }
        return instance;
    }
}
