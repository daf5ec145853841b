/*
 * Media kinds a picker can be limited to; ALL_TYPE allows every kind.
 */
package com.renralin.bluetooth.imagePicker;

public enum PictureType {
    IMAGE_TYPE, VIDEO_TYPE, AUDIO_TYPE, ALL_TYPE
}
