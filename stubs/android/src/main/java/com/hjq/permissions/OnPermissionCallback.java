/*
 * Stand-in for XXPermissions (com.hjq.permissions.OnPermissionCallback): told once per request
 * which of the requested permissions are granted and which are denied.
 */
package com.hjq.permissions;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * Both lists hold the IPermission objects that were requested, in request order; together
     * they hold each requested permission once. Called on the thread that called request when
     * nothing had to be asked, else on the main thread.
     */
    void onResult(List<IPermission> grantedList, List<IPermission> deniedList);
}
