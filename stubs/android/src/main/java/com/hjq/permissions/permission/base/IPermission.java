/*
 * Stand-in for XXPermissions (com.hjq.permissions.permission.base.IPermission), which no registry
 * reachable here serves: one Android permission, named by its manifest name. The stand-in's
 * permissions only carry that name; they know nothing of special (settings-page) permissions,
 * background location or per-version rules beyond what XXPermissions' comment lists.
 */
package com.hjq.permissions.permission.base;

public interface IPermission {

    /**
     * The manifest name, for example android.permission.CAMERA.
     */
    String getPermissionName();
}
