/*
 * Stand-in for Android-Image-Cropper's CropImageView (not served): only its guidelines option,
 * which CropImage's builder takes.
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        /**
         * Only ON here; the library's Guidelines also has OFF and ON_TOUCH.
         */
        ON
    }
}
