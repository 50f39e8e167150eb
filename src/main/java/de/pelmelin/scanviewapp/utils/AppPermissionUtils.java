/*
 * Checks one runtime permission and, if it is missing, starts the system request through either a
 * Fragment or its Activity. Three public wrappers fix the permission to write storage, camera or
 * phone call, and they all go through the Fragment-aware handlePermission. That method falls back
 * to the Activity-only one when no fragment is given. The returned boolean only says whether the
 * permission was already granted; the outcome of a request arrives later in the matching
 * onRequestPermissionsResult with the caller's request code.
 */
package de.pelmelin.scanviewapp.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

/**
 * Helpers to check and request runtime permissions.
 */
public class AppPermissionUtils {

    /**
     * When the permission is missing it is requested and false is returned. The exception is when
     * the system wants a rationale shown and msg is non-null: then nothing is requested and false
     * still comes back.
     */
    private static boolean handlePermission(@NonNull Activity activity, @NonNull String permission, int requestPermissionCode, String msg) {
        boolean permissionGranted = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
        if(!permissionGranted) {
            if (!(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && msg != null)) {
                ActivityCompat.requestPermissions(activity, new String[]{permission},requestPermissionCode);
            }
            }
            return permissionGranted;
        }

    private static boolean handlePermission(Fragment fragment, @NonNull Activity activity, @NonNull String permission, int requestPermissionCode, String msg) {
        boolean permissionGranted = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
        // With no fragment the request goes through the activity; that call's result is dropped
        // because permissionGranted above holds the same check.
        if(fragment == null){
            handlePermission(activity, permission, requestPermissionCode, msg);
        }else if(!permissionGranted) {
            // Same rule as the activity version: a rationale together with a message skips the
            // request.
            if (!(FragmentCompat.shouldShowRequestPermissionRationale(fragment, permission) && msg != null)) {
                FragmentCompat.requestPermissions(fragment, new String[]{permission}, requestPermissionCode);
            }
        }
        return permissionGranted;
    }

    public static boolean handleWriteToExternalStoragePermission(Fragment fragment, Activity activity, int requestCode, String msg){
        return handlePermission(fragment, activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode, msg);
    }

    public static boolean handleCameraPermission(Fragment fragment, Activity activity, int requestCode, String msg) {
        return handlePermission(fragment, activity, Manifest.permission.CAMERA, requestCode, msg);
    }

    public static boolean handleCallPermission(Fragment fragment, Activity activity, int requestCode, String msg) {
        return handlePermission(fragment, activity, Manifest.permission.CALL_PHONE, requestCode, msg);
    }
}
