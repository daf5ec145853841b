/*
 * Callback pair through which ImagePickerUtils reports picked media or a cancel.
 */
package com.renralin.bluetooth.imagePicker;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;

public interface ImagePickerListener {
    void onResult(ArrayList<LocalMedia> photoList);
    void onCancel();
}
