/*
 * Application subclass whose onCreate only runs the default platform startup.
 */
package com.unity3d.player;

import android.app.Application;

public class AeroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
