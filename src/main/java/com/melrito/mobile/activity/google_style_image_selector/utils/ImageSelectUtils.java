package com.melrito.mobile.activity.google_style_image_selector.utils;

import com.melrito.mobile.activity.google_style_image_selector.datas.ImageSelectImgDataHolder;

public class ImageSelectUtils {
    private static ImageSelectImgDataHolder selectImageHolder;

    /** The picks of the image selector now open (a new selector starts a new holder). */
    public static ImageSelectImgDataHolder getSelectImageHolder() {
        return selectImageHolder;
    }

    public static void newSelectImageHolder() {
        selectImageHolder = new ImageSelectImgDataHolder();
    }
}
