/*
 * Hosts the image selector. On create it starts a fresh pick holder, hands itself to the Instagram
 * book maker, lets the Instagram book performer choose the fragment to show, and passes the next
 * button on to that performer. The intent's selector data is read from the extra each time
 * getIntentData is called.
 */
package com.melrito.mobile.activity.google_style_image_selector.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.melrito.instagram.utils.instagram.InstagramApp;
import com.melrito.mobile.R;
import com.melrito.mobile.activity.google_style_image_selector.datas.ImageSelectIntentData;
import com.melrito.mobile.activity.google_style_image_selector.interfaces.IImageSelectProductPerform;
import com.melrito.mobile.activity.google_style_image_selector.performs.ImageSelectPerformForInstagramBook;
import com.melrito.mobile.activity.google_style_image_selector.ui.fragments.ImageSelectFragmentFactory;
import com.melrito.mobile.activity.google_style_image_selector.utils.ImageSelectUtils;

/**
 * The image selector: the product's selector fragment and a next button.
 */
public class ImageSelectActivityV2 extends Activity {
    private IImageSelectProductPerform performer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select_v2);

        // A new holder for each selector, so picks from an earlier selector do not show in this
        // one's grid.
        ImageSelectUtils.newSelectImageHolder();
        InstagramApp.BookMaker.getInstance().setContext(this);

        // The Instagram book is the one product this selector serves.
        performer = new ImageSelectPerformForInstagramBook(this);
        // The fragment comes from the factory, keyed by the performer's default type, so the
        // performer has to exist before this line.
        getFragmentManager().beginTransaction()
                .replace(R.id.image_select_fragment_container,
                        ImageSelectFragmentFactory.createFragment(performer.performGetDefaultFragmentType()))
                .commit();

        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performer.onClickedNextBtn();
            }
        });
    }

    public ImageSelectIntentData getIntentData() {
        // Returns null when the intent has no extra under EXTRA_KEY.
        return (ImageSelectIntentData) getIntent().getSerializableExtra(ImageSelectIntentData.EXTRA_KEY);
    }
}
