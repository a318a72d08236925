/*
 * Configures and drives image selection for the Instagram book product. When the default fragment
 * type is requested, it reads launch data from the host activity's intent: a myart project code,
 * if present, only sets the project and product codes in Config; otherwise the web-supplied book
 * parameters go into the BookMaker singleton. On Next, the selected image keys are handed to that
 * same singleton before the book activity opens and the selector closes.
 */
package com.melrito.mobile.activity.google_style_image_selector.performs;

import android.content.Intent;

import com.melrito.common.utils.constant.Config;
import com.melrito.common.utils.ui.StringUtil;
import com.melrito.instagram.utils.instagram.InstagramApp;
import com.melrito.mobile.activity.book.InstagramBookFragmentActivity;
import com.melrito.mobile.activity.google_style_image_selector.activities.ImageSelectActivityV2;
import com.melrito.mobile.activity.google_style_image_selector.datas.ImageSelectImgDataHolder;
import com.melrito.mobile.activity.google_style_image_selector.datas.ImageSelectIntentData;
import com.melrito.mobile.activity.google_style_image_selector.interfaces.IImageSelectProductPerform;
import com.melrito.mobile.activity.google_style_image_selector.ui.fragments.ImageSelectFragmentFactory;
import com.melrito.mobile.activity.google_style_image_selector.utils.ImageSelectUtils;

import java.util.ArrayList;

public class ImageSelectPerformForInstagramBook extends BaseImageSelectPerformer implements IImageSelectProductPerform {

    public ImageSelectPerformForInstagramBook(ImageSelectActivityV2 activity) {
        super(activity);
    }

    @Override
    public ImageSelectFragmentFactory.eIMAGE_SELECT_FRAGMENT performGetDefaultFragmentType() {
        // The intent data is applied as a side effect here, and the album fragment type is
        // returned whether or not any data was found.
        applyReceivedIntentInfo();

        return ImageSelectFragmentFactory.eIMAGE_SELECT_FRAGMENT.INSTAGRAM_BOOK_ALBUM;
    }

    private void applyReceivedIntentInfo() {
        ImageSelectIntentData intentData = imageSelectActivity.getIntentData();
        // Without intent data nothing is configured, not even codes from the myart extras.
        if (intentData == null) {
            return;
        }

        Intent intent = imageSelectActivity.getIntent();
        if (intent != null) {
            String myart_projcode = intent.getStringExtra("myart_projcode");
            // The myart extras take precedence: BookMaker is not initialised and the project name
            // is left alone. The product code is null if its extra is absent.
            if (myart_projcode != null) {
                Config.setPROJ_CODE(myart_projcode);
                Config.setPROD_CODE(intent.getStringExtra("myart_prodcode"));
                return;
            }
        }

        /* received Intent string data */
        String numberOfSelectablePhotos = intentData.getWebPostCount();
        String isPrintComment = intentData.getWebCommentCount();
        String photoMessage = intentData.getWebTitleKey();

        // Only non-empty titles are filtered; null or empty values reach init and PROJ_NAME
        // unchanged.
        if (photoMessage != null && photoMessage.length() > 0) {
            photoMessage = StringUtil.getFilterString(photoMessage);
        }

        String webPaperCode = intentData.getWebPaperCode();
        String prodCode = intentData.getHomeSelectProductCode();
        String startDate = intentData.getWebStartDate();
        String endDate = intentData.getWebEndDate();
        String bookTemplateThemeCode = intentData.getThemeSelectTemplate();

        // Each flag is true unless the value equals the literal "0", so "12" gives true, "0" gives
        // false, and null gives true.
        InstagramApp.BookMaker.getInstance()
                .init(prodCode, bookTemplateThemeCode, webPaperCode, photoMessage, startDate, endDate
                        , !"0".equals(isPrintComment), !"0".equals(numberOfSelectablePhotos));

        Config.setPROJ_NAME(photoMessage);
    }

    @Override
    public void onClickedNextBtn() {
        moveNextActivity();
    }

    @Override
    public void moveNextActivity() {
        if (imageSelectActivity == null) {
            return;
        }

        ImageSelectImgDataHolder selectImageHolder = ImageSelectUtils.getSelectImageHolder();
        // With no holder nothing happens and the selector stays open.
        if (selectImageHolder != null) {
            final ArrayList<String> selectImgKeyList = selectImageHolder.getSelectImgKeyList();
            // A null or empty key list leaves BookMaker's selection unchanged, but navigation
            // still proceeds.
            if (selectImgKeyList != null && !selectImgKeyList.isEmpty()) {
                InstagramApp.BookMaker instagramBookMaker = InstagramApp.BookMaker.getInstance();
                if (instagramBookMaker != null) {
                    instagramBookMaker.setSelectedPost(selectImgKeyList);
                }
            }

            Intent intent = new Intent(imageSelectActivity, InstagramBookFragmentActivity.class);
            imageSelectActivity.startActivity(intent);

            // Finishing removes the selector from the back stack, so Back in the book screen does
            // not return here.
            imageSelectActivity.finish();
        }
    }
}
