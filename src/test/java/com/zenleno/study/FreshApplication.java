package com.zenleno.study;

import android.app.Application;

import com.zenleno.study.data.local.AppDatabase;
import com.zenleno.study.data.remote.ApiClient;
import com.zenleno.study.data.repository.RepositoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The tests' application (robolectric.properties). Robolectric gives each test a new application
 * in the same JVM, where the app's process-wide singletons would still hold an earlier test's
 * context and database; they are dropped so that each test starts as a fresh process does.
 */
public class FreshApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        for (Class<?> holder : new Class<?>[]{ApiClient.class, RepositoryProvider.class, AppDatabase.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException exception) {
                        throw new IllegalStateException(exception);
                    }
                }
            }
        }
    }
}
