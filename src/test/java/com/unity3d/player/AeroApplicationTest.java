package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AeroApplicationTest {

    @Test
    public void androidCreatesTheApplicationNamedInTheManifest() {
        assertEquals(AeroApplication.class, RuntimeEnvironment.getApplication().getClass());
    }
}
