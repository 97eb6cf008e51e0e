/*
 * Keeps a random UUID in private preferences as the installation identifier and creates it on
 * first use. getOrCreate reuses any stored non-blank value, and replace overwrites it with a new
 * one.
 */
package com.zenleno.study.data.remote;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class InstallationIdStore {
    private static final String PREFS_NAME = "app_identity";
    private static final String KEY_INSTALLATION_ID = "installation_id";

    private InstallationIdStore() {
    }

    public static String getOrCreate(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String existing = preferences.getString(KEY_INSTALLATION_ID, "");
        if (existing != null && !existing.trim().isEmpty()) {
            return existing;
        }

        String created = UUID.randomUUID().toString();
        // apply writes in the background, so the returned ID can be used at once even if the write
        // has not finished.
        preferences.edit().putString(KEY_INSTALLATION_ID, created).apply();
        return created;
    }

    /**
     * Unlike getOrCreate, this uses commit, so the new ID is on disk before it is returned.
     */
    public static String replace(Context context) {
        String replacement = UUID.randomUUID().toString();
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_INSTALLATION_ID, replacement)
                .commit();
        return replacement;
    }
}
