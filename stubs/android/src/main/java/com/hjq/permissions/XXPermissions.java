/*
 * Stand-in for XXPermissions (com.hjq.permissions.XXPermissions), which no registry reachable
 * here serves. It really asks the platform:
 * - with(activity) or with(fragment) picks the activity to ask through; a fragment (androidx or
 *   platform) is taken through its public getActivity(), found by reflection, so this jar needs
 *   no androidx classes.
 * - permission(...) adds a permission (chainable; a repeated name is asked once).
 * - request(callback) checks each permission with Context.checkPermission for this process (as
 *   checkSelfPermission does). When all are granted, the callback is told at once, on the
 *   calling thread. Otherwise a headless platform fragment (StandInPermissionFragment) calls
 *   Fragment.requestPermissions for the ones not yet granted, and its onRequestPermissionsResult
 *   tells the callback the granted and the denied ones. Below Android 6 the ones not granted at
 *   install are reported denied at once.
 * READ_MEDIA_IMAGES is asked as READ_EXTERNAL_STORAGE below Android 13. There is no rationale
 * dialog, no settings-page permission, no background-location rule and no interceptor.
 */
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.hjq.permissions.permission.base.IPermission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XXPermissions {

    private static final String TAG = "XXPermissions";
    private static final int SDK_MARSHMALLOW = 23;
    private static final int SDK_TIRAMISU = 33;

    /**
     * Either an Activity or a fragment whose getActivity() gives one.
     */
    private final Object host;
    /**
     * Keyed by the platform name, so a repeated permission is asked once.
     */
    private final Map<String, IPermission> permissions = new LinkedHashMap<>();

    private XXPermissions(Object host) {
        this.host = host;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    /**
     * For a fragment, androidx or platform: any object with a public getActivity() that returns
     * an Activity. Fragments are ComponentCallbacks, which keeps this overload apart from
     * with(Activity).
     */
    public static XXPermissions with(ComponentCallbacks fragment) {
        return new XXPermissions(fragment);
    }

    public XXPermissions permission(IPermission permission) {
        if (permission != null && permission.getPermissionName() != null) {
            permissions.putIfAbsent(platformName(permission), permission);
        }
        return this;
    }

    /**
     * Asks for the permissions added so far, as the class comment says. Nothing is reported when
     * the host has no live activity (a fragment not added, or an activity finishing).
     */
    public void request(OnPermissionCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("request needs a callback");
        }
        if (permissions.isEmpty()) {
            throw new IllegalArgumentException("request needs at least one permission");
        }
        Activity activity = resolveActivity(host);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "no live activity to ask through; request dropped");
            return;
        }
        List<IPermission> requested = new ArrayList<>(permissions.values());
        List<IPermission> granted = new ArrayList<>();
        List<IPermission> pending = new ArrayList<>();
        for (IPermission permission : requested) {
            if (isGranted(activity, permission)) {
                granted.add(permission);
            } else {
                pending.add(permission);
            }
        }
        if (pending.isEmpty() || Build.VERSION.SDK_INT < SDK_MARSHMALLOW) {
            callback.onResult(granted, pending);
            return;
        }
        StandInPermissionFragment.request(activity, requested, pending, callback);
    }

    /**
     * The name the platform knows on this Android version.
     */
    static String platformName(IPermission permission) {
        String name = permission.getPermissionName();
        if (Build.VERSION.SDK_INT < SDK_TIRAMISU && Manifest.permission.READ_MEDIA_IMAGES.equals(name)) {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        return name;
    }

    static boolean isGranted(Context context, IPermission permission) {
        return context.checkPermission(platformName(permission), Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static Activity resolveActivity(Object host) {
        if (host instanceof Activity) {
            return (Activity) host;
        }
        if (host == null) {
            return null;
        }
        try {
            Method getActivity = host.getClass().getMethod("getActivity");
            Object activity = getActivity.invoke(host);
            return activity instanceof Activity ? (Activity) activity : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(host.getClass().getName() + " has no usable getActivity()", e);
        }
    }
}
