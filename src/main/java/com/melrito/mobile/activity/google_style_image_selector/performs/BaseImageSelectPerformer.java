/*
 * Holds the selector activity that a product performer works on, given once through the
 * constructor.
 */
package com.melrito.mobile.activity.google_style_image_selector.performs;

import com.melrito.mobile.activity.google_style_image_selector.activities.ImageSelectActivityV2;

public abstract class BaseImageSelectPerformer {
    protected ImageSelectActivityV2 imageSelectActivity;

    public BaseImageSelectPerformer(ImageSelectActivityV2 activity) {
        this.imageSelectActivity = activity;
    }
}
