/*
 * Maps a selector fragment type to a fragment; the Instagram book album gets the post-removal
 * grid.
 */
package com.melrito.mobile.activity.google_style_image_selector.ui.fragments;

import android.app.Fragment;

import com.melrito.mobile.activity.google_style_image_selector.ui.fragments.sns.photo_remove.InstagramBookPhotoRemoveFragment;

public class ImageSelectFragmentFactory {
    public enum eIMAGE_SELECT_FRAGMENT {
        INSTAGRAM_BOOK_ALBUM
    }

    public static Fragment createFragment(eIMAGE_SELECT_FRAGMENT type) {
        switch (type) {
            case INSTAGRAM_BOOK_ALBUM:
                return InstagramBookPhotoRemoveFragment.getInstance();
            // Reached only by a constant added without a case, and then the caller gets null.
            default:
                return null;
        }
    }
}
