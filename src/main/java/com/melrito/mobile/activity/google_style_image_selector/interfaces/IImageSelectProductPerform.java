package com.melrito.mobile.activity.google_style_image_selector.interfaces;

import com.melrito.mobile.activity.google_style_image_selector.ui.fragments.ImageSelectFragmentFactory;

/**
 * What the image selector does differently for each product.
 */
public interface IImageSelectProductPerform {
    ImageSelectFragmentFactory.eIMAGE_SELECT_FRAGMENT performGetDefaultFragmentType();

    void onClickedNextBtn();

    void moveNextActivity();
}
