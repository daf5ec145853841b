/*
 * Robolectric tests of AppSettingUtils. Shadow services set the location providers, granted
 * permissions, the Bluetooth adapter state and audio routing, and the tests check how the utility
 * reads each of them. The last test checks the actions and data of the intents that open the
 * system settings screens.
 */
package com.renralin.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sets the GPS and network providers separately, so each combination can be tested.
     */
    private void location(boolean gps, boolean network) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    @Test
    public void locationIsOnWithEitherProvider() {
        location(false, true);
        // One enabled provider is enough: network alone passes here and GPS alone on the next
        // check.
        assertTrue(AppSettingUtils.isLocPermissionAndEnable(activity));
        location(true, false);
        assertTrue(AppSettingUtils.isLocEnable(activity));
        location(false, false);
        assertFalse(AppSettingUtils.isLocPermissionAndEnable(activity));
        // A null context gives false instead of an exception.
        assertFalse(AppSettingUtils.isLocEnable(null));
        assertFalse(AppSettingUtils.isLocPermissionAndEnable(null));
    }

    @Test
    public void bleNeedsItsPermissionsAndTheAdapterOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter is on, but without the permissions in PermissionsUtils.BluePermissions the
        // check still fails. Both conditions are needed.
        assertFalse(AppSettingUtils.isBlePermissionAndEnable(activity));
        shadowOf(activity.getApplication()).grantPermissions(PermissionsUtils.BluePermissions);
        assertTrue(AppSettingUtils.isBlePermissionAndEnable(activity));
        shadowOf(adapter).setEnabled(false);
        assertFalse(AppSettingUtils.isBlePermissionAndEnable(activity));
    }

    @Test
    public void bleAudioFollowsA2dpRouting() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The shadow AudioManager starts with A2DP routing off.
        assertFalse(AppSettingUtils.isBleAudio(activity));
        audio.setBluetoothA2dpOn(true);
        assertTrue(AppSettingUtils.isBleAudio(activity));
    }

    @Test
    public void settingsScreensOpen() {
        AppSettingUtils.startLocSetting(activity);
        // getNextStartedActivity removes the intent it returns, so each assertion sees the intent
        // from the call just before it.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        AppSettingUtils.startBleSetting(activity);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        AppSettingUtils.startAppSetting(activity, "com.renralin.aeroguitar");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The package name is sent as a URI with the "package:" scheme.
        assertEquals("package:com.renralin.aeroguitar", details.getDataString());
    }
}
