/*
 * Static helpers that report whether location, Bluetooth and Bluetooth audio are ready for an
 * Activity, and open the matching system settings screens. The readiness checks ask
 * PermissionsUtils without prompting and then query the system services. Every method returns
 * false, or does nothing, when the Activity is null.
 */
package com.renralin.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

public class AppSettingUtils {
    public static boolean isLocPermissionAndEnable(Activity mainActivity) {
        if (mainActivity == null) {
            return false;
        }
        // Location counts as ready only if the location permission set passes a silent check and a
        // provider is on. Above SDK level R that set is empty, so only the provider test decides.
        return PermissionsUtils.isLocPermission(mainActivity, PermissionsUtils.LocPermissions, false) && isLocEnable(mainActivity);
    }

    public static boolean isLocEnable(Activity mainActivity) {
        if (mainActivity == null) {
            return false;
        }
        LocationManager manager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either the GPS or the network provider being enabled is enough.
        return gps || network;
    }

    public static boolean isBlePermissionAndEnable(Activity mainActivity) {
        if (mainActivity == null) {
            return false;
        }
        // Uses the same silent check as location, here over BluePermissions. The default adapter
        // must also exist and be enabled.
        if (PermissionsUtils.isLocPermission(mainActivity, PermissionsUtils.BluePermissions, false)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBleAudio(Activity mainActivity) {
        if (mainActivity == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Reports only whether A2DP audio is routed over Bluetooth, not whether any GATT link
            // exists.
            if (audioManager.isBluetoothA2dpOn()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public static void startLocSetting(Activity mainActivity) {
        if (mainActivity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mainActivity.startActivity(intent);
    }

    public static void startBleSetting(Activity mainActivity) {
        if (mainActivity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        mainActivity.startActivity(intent);
    }

    //明确跳转至应用权限界面
    public static void startAppSetting(Activity mainActivity, String packageName) {
        if (mainActivity == null) {
            return;
        }
        // The "package:" URI picks which app's details page opens. A null packageName is
        // concatenated as the text "null".
        Uri uri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        mainActivity.startActivity(intent);
    }
}
