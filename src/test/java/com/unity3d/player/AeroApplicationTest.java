/*
 * Checks that Robolectric created the application class the manifest names, AeroApplication, and
 * that its icon is R.mipmap.app_icon.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.renralin.aeroguitar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AeroApplicationTest {

    @Test
    public void androidCreatesTheApplicationNamedInTheManifest() {
        Application application = RuntimeEnvironment.getApplication();
        assertEquals(AeroApplication.class, application.getClass());
        assertEquals(R.mipmap.app_icon, application.getApplicationInfo().icon);
    }
}
