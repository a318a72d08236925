package com.melrito.mobile.activity.google_style_image_selector.datas;

import java.util.ArrayList;

/**
 * The keys of the items picked in the image selector, in the order they were picked.
 */
public class ImageSelectImgDataHolder {
    private final ArrayList<String> selectImgKeyList = new ArrayList<String>();

    public ArrayList<String> getSelectImgKeyList() {
        return selectImgKeyList;
    }

    /** Picks the item, or unpicks it when it was picked; returns whether it is picked now. */
    public boolean toggle(String key) {
        if (selectImgKeyList.remove(key)) return false;
        selectImgKeyList.add(key);
        return true;
    }
}
