/*
 * Groups Android runtime permissions by feature and checks them in two ways. checkPermission
 * prompts for missing permissions and records in SharedPreferences that each one was requested.
 * checkPermissionOnly reads that record without prompting, to tell a plain refusal from one the
 * system will no longer prompt for. isLocPermission chooses between the two. Several sets depend
 * on whether the SDK level is at most R.
 */
package com.renralin.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class PermissionsUtils {

    /**
     * Request code passed to requestPermissions. The user's answer arrives in the Activity's
     * onRequestPermissionsResult under this code.
     */
    public static final int PERMISSIONS_REQUEST = 101;
    /**
     * Codes returned by checkPermissionOnly. When several permissions are missing, REFUSED_FOREVER
     * outranks REFUSED.
     */
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_REFUSED = 1;
    public static final int PERMISSION_REFUSED_FOREVER = 2;

    /**
     * Name of the preferences file that holds one true flag for each permission ever requested
     * through checkPermission.
     */
    private static final String Permission_SP_KEY = "request_permission_sp";

    /**
     * Above SDK level R, location is dropped, and the scan, advertise and connect permissions
     * replace BLUETOOTH and BLUETOOTH_ADMIN.
     */
    @Deprecated
    public static final String[] BluePermissions = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    } : new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    public static final String[] ReadPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static final String[] PhonePermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };

    public static final String[] BlePermissions = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    } : new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Empty above R, so any check over this set passes at once.
     */
    public static final String[] LocPermissions = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    } : new String[]{};

    public static final String[] recordPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    public static final String[] ImagePickerPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES
    };

    public static boolean checkPermission(Activity activity, String[] permissions, int PERMISSIONS_CODE) {
        // A null Activity or a null array counts as granted, and nothing is requested.
        if (activity == null || permissions == null) {
            return true;
        }
        boolean hasPermission = true;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }
        if (!hasPermission) {
            // The request is asynchronous and covers the whole array. The returned value reflects
            // the state before the user answers.
            activity.requestPermissions(permissions, PERMISSIONS_CODE);
            SharedPreferences sp = activity.getSharedPreferences(Permission_SP_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Every permission in the array is flagged, already granted ones included. A flag
            // therefore only means the permission was part of a request.
            for (String permission : permissions) {
                Log.w("checkPermission", permission);
                editor.putBoolean(permission, true);
            }
            editor.apply();
        }
        return hasPermission;
    }

    /**
     * prompt=true checks and prompts. false only checks and shows no dialog.
     */
    public static boolean isLocPermission(Activity activity, String[] permissions, boolean prompt) {
        if (prompt)
            return checkPermission(activity, permissions, PERMISSIONS_REQUEST);
        else
            return checkPermissionOnly(activity, permissions, PERMISSIONS_REQUEST) == PERMISSION_GRANTED;
    }

    public static int checkPermissionOnly(Activity activity, String[] permissions, int PERMISSIONS_CODE) {
        if (activity == null || permissions == null) {
            return PERMISSION_GRANTED;
        }
        SharedPreferences sp = activity.getSharedPreferences(Permission_SP_KEY, Context.MODE_PRIVATE);
        int permissionStatus = PERMISSION_GRANTED;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            // A flagged permission for which the system no longer wants a rationale is taken as
            // permanently refused. An unflagged one, never asked, counts only as refused. Example:
            // a CAMERA request denied with "don't ask again" makes
            // shouldShowRequestPermissionRationale return false, which gives
            // PERMISSION_REFUSED_FOREVER.
            if (sp.getBoolean(permission, false) && !activity.shouldShowRequestPermissionRationale(permission)) {
                permissionStatus = PERMISSION_REFUSED_FOREVER;
            } else {
                // Once REFUSED_FOREVER is set, later plain refusals cannot lower it.
                if (permissionStatus != PERMISSION_REFUSED_FOREVER) {
                    permissionStatus = PERMISSION_REFUSED;
                }
            }
        }
        return permissionStatus;
    }


}
