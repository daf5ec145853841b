/*
 * Robolectric tests of PermissionsUtils. checkPermission asks for missing permissions.
 * checkPermissionOnly only classifies them as granted, refused, or refused for good.
 * isLocPermission asks only when its flag is true. The shadow application grants permissions, and
 * the shadow activity records each request with its code.
 */
package com.renralin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String[] BOTH = {CAMERA, AUDIO};

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void checkPermissionAsksForTheWholeListWhenOneIsMissing() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // With only CAMERA granted, the check fails and asks again for the whole array, not just
        // the missing AUDIO, using request code 7.
        assertFalse(PermissionsUtils.checkPermission(activity, BOTH, 7));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(BOTH, request.requestedPermissions);
        assertEquals(7, request.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        assertTrue(PermissionsUtils.checkPermission(activity, BOTH, 8));
        // Once everything is granted, no request is made: the last request recorded is still the
        // one with code 7.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void checkPermissionOnlyTellsNeverAskedFromRefusedForGood() {
        // A permission never asked for counts as refused, and this check makes no request.
        assertEquals(PermissionsUtils.PERMISSION_REFUSED, PermissionsUtils.checkPermissionOnly(activity, BOTH, 1));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Asks for AUDIO once. After this, a false rationale means the user refused for good
        // instead of never being asked.
        PermissionsUtils.checkPermission(activity, new String[]{AUDIO}, 1);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        assertEquals(PermissionsUtils.PERMISSION_REFUSED, PermissionsUtils.checkPermissionOnly(activity, BOTH, 1));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, false);
        assertEquals(PermissionsUtils.PERMISSION_REFUSED_FOREVER,
                PermissionsUtils.checkPermissionOnly(activity, new String[]{AUDIO, CAMERA}, 1));

        shadowOf(activity.getApplication()).grantPermissions(BOTH);
        // Granting both permissions turns the result into PERMISSION_GRANTED.
        assertEquals(PermissionsUtils.PERMISSION_GRANTED, PermissionsUtils.checkPermissionOnly(activity, BOTH, 1));
    }

    @Test
    public void isLocPermissionAsksOnlyWhenBold() {
        // With false the check only reports, and with true it also asks, using the code
        // PERMISSIONS_REQUEST.
        assertFalse(PermissionsUtils.isLocPermission(activity, BOTH, false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(PermissionsUtils.isLocPermission(activity, BOTH, true));
        assertEquals(PermissionsUtils.PERMISSIONS_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
