/*
 * Part of the XXPermissions stand-in (not a class of the real library): a headless platform
 * fragment (android.app.Fragment, usable from any Activity) that makes one runtime permission
 * request and reports it. XXPermissions adds it under TAG; in onCreate it calls
 * requestPermissions(names, REQUEST_CODE); onRequestPermissionsResult tells the callback and
 * removes the fragment. A permission counts as granted when the result grants it or when the
 * context's permission check says it is granted by then, so a test may grant permissions and
 * then deliver an empty result. A fragment re-created by the system after process death has no
 * callback and removes itself without asking.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;

public final class StandInPermissionFragment extends Fragment {

    public static final String TAG = "com.hjq.permissions.StandInPermissionFragment";
    public static final int REQUEST_CODE = 0x5850;

    /**
     * Every permission of the request, in request order, and the ones still to be asked.
     */
    private final List<IPermission> requestedAll = new ArrayList<>();
    private final List<IPermission> pending = new ArrayList<>();
    private OnPermissionCallback callback;
    private Context appContext;
    private boolean requested;
    private boolean reported;

    /**
     * For the system's re-creation only; XXPermissions uses request(...).
     */
    public StandInPermissionFragment() {
    }

    static void request(Activity activity, List<IPermission> requestedAll, List<IPermission> pending,
                        OnPermissionCallback callback) {
        StandInPermissionFragment fragment = new StandInPermissionFragment();
        fragment.requestedAll.addAll(requestedAll);
        fragment.pending.addAll(pending);
        fragment.callback = callback;
        fragment.appContext = activity.getApplicationContext();
        FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        try {
            // Runs onCreate, and so the request, now; inside another transaction it runs later.
            manager.executePendingTransactions();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            removeSelf();
            return;
        }
        if (!requested) {
            requested = true;
            String[] names = new String[pending.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = XXPermissions.platformName(pending.get(i));
            }
            requestPermissions(names, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || reported || callback == null) {
            return;
        }
        reported = true;
        List<IPermission> grantedList = new ArrayList<>();
        List<IPermission> deniedList = new ArrayList<>();
        for (IPermission permission : requestedAll) {
            if (grantedInResult(XXPermissions.platformName(permission), permissions, grantResults)
                    || XXPermissions.isGranted(appContext, permission)) {
                grantedList.add(permission);
            } else {
                deniedList.add(permission);
            }
        }
        OnPermissionCallback target = callback;
        callback = null;
        removeSelf();
        target.onResult(grantedList, deniedList);
    }

    private static boolean grantedInResult(String name, String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null) {
            return false;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (name.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    private void removeSelf() {
        FragmentManager manager = getFragmentManager();
        if (manager != null && isAdded()) {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
