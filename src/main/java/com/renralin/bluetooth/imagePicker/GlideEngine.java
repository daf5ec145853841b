/*
 * Hands PictureSelector one shared engine object, created the first time it is asked for. Every
 * method checks the context with ActivityCompatHelper.assertValidRequest before it starts a Glide
 * request. When the check fails, the call does nothing: no image is loaded and no request is
 * paused or resumed.
 */
package com.renralin.bluetooth.imagePicker;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.utils.ActivityCompatHelper;

/**
 * PictureSelector's image engine: every picture the gallery shows is loaded through Glide. A load
 * for an activity that is already finishing or destroyed is skipped, since Glide refuses it.
 */
public class GlideEngine implements ImageEngine {

    /**
     * Volatile, so a thread that reads a non-null INSTANCE outside the lock sees a fully
     * constructed object.
     */
    private static volatile GlideEngine INSTANCE = null;

    private GlideEngine() {
    }

    /**
     * Double-checked locking. The outer check skips the lock once the engine exists. The inner
     * check stops two threads that both saw null from each building an engine.
     */
    public static GlideEngine createGlideEngine() {
        if (INSTANCE == null) {
            synchronized (GlideEngine.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GlideEngine();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        if (ActivityCompatHelper.assertValidRequest(context)) {
            Glide.with(context).load(url).into(imageView);
        }
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        if (ActivityCompatHelper.assertValidRequest(context)) {
            // override gives Glide a fixed target size of maxWidth by maxHeight pixels instead of
            // the view's measured size.
            Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
        }
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if (ActivityCompatHelper.assertValidRequest(context)) {
            // centerCrop scales the image to fill the whole view and crops whatever overflows, so
            // covers of any aspect ratio fill their square.
            Glide.with(context).load(url).centerCrop().into(imageView);
        }
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (ActivityCompatHelper.assertValidRequest(context)) {
            Glide.with(context).load(url).centerCrop().into(imageView);
        }
    }

    @Override
    public void pauseRequests(Context context) {
        if (ActivityCompatHelper.assertValidRequest(context)) {
            // Pausing and resuming act on every request tied to this context, not on a single
            // view.
            Glide.with(context).pauseRequests();
        }
    }

    @Override
    public void resumeRequests(Context context) {
        if (ActivityCompatHelper.assertValidRequest(context)) {
            Glide.with(context).resumeRequests();
        }
    }
}
