/*
 * Opens a gallery selector limited to one media kind and relays the outcome to an
 * ImagePickerListener. imagePicker maps the PictureType to a selector mime type, sets the camera
 * display and the minimum and maximum selection counts, then forwards either the result list or a
 * cancel. A failure while setting up the selector is also reported as a cancel.
 */
package com.renralin.bluetooth.imagePicker;

import android.content.Context;
import android.util.Log;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.util.ArrayList;

public class ImagePickerUtils {

    public static void imagePicker(Context context, PictureType type, int minNum, int maxNum, Boolean canCameraShow,
                                   ImagePickerListener pickerListener) {
        try {
            // ALL_TYPE and a null type both keep this all-media default, since only the other
            // three values are matched below.
            int mediaType = SelectMimeType.ofAll();
            if (type == PictureType.IMAGE_TYPE) {
                mediaType = SelectMimeType.ofImage();
            } else if (type == PictureType.VIDEO_TYPE) {
                mediaType = SelectMimeType.ofVideo();
            } else if (type == PictureType.AUDIO_TYPE) {
                mediaType = SelectMimeType.ofAudio();
            }

            // minNum and maxNum are passed to the selector without any checks.
            PictureSelector.create(context)
                    .openGallery(mediaType)
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .isDisplayCamera(canCameraShow)
                    .setMinSelectNum(minNum)
                    .setMaxSelectNum(maxNum)
                    .forResult(new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(ArrayList<LocalMedia> result) {
                            // Each picked item's real path is logged. The list is forwarded even
                            // when it is null or empty, so listeners must handle both.
                            if (result != null && !result.isEmpty()) {
                                for (LocalMedia media : result) {
                                    Log.i("ImagePicker", media.getRealPath());
                                }
                            }
                            // A null pickerListener is allowed throughout; the outcome is then
                            // dropped.
                            if (pickerListener != null) {
                                pickerListener.onResult(result);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (pickerListener != null) {
                                pickerListener.onCancel();
                            }
                        }
                    });

        } catch (Exception e) {
            // Any exception while building or opening the selector becomes onCancel, so the caller
            // cannot tell a setup failure from a user cancel.
            if (pickerListener != null) {
                pickerListener.onCancel();
            }
        }
    }
}
