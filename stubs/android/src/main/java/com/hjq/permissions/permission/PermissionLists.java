/*
 * Stand-in for XXPermissions (com.hjq.permissions.permission.PermissionLists): the factories of
 * the four permissions the app asks for. Each returns a permission that carries only its
 * manifest name; two permissions with the same name are equal.
 */
package com.hjq.permissions.permission;

import android.Manifest;

import com.hjq.permissions.permission.base.IPermission;

public final class PermissionLists {

    private PermissionLists() {
    }

    public static IPermission getCameraPermission() {
        return new NamedPermission(Manifest.permission.CAMERA);
    }

    public static IPermission getAccessFineLocationPermission() {
        return new NamedPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static IPermission getAccessCoarseLocationPermission() {
        return new NamedPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * READ_MEDIA_IMAGES exists from Android 13; XXPermissions asks for READ_EXTERNAL_STORAGE in
     * its place on older versions.
     */
    public static IPermission getReadMediaImagesPermission() {
        return new NamedPermission(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private static final class NamedPermission implements IPermission {

        private final String name;

        NamedPermission(String name) {
            this.name = name;
        }

        @Override
        public String getPermissionName() {
            return name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof NamedPermission && name.equals(((NamedPermission) other).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
