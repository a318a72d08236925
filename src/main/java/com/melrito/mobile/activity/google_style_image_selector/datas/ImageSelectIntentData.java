/*
 * Carries the product page's choices to the image selector as one Serializable intent extra:
 * product code, template, paper code, title, and the SNS date range with post and comment counts.
 * Each setter returns this, so a caller can chain the sets before putting the object in the
 * intent. All values are strings, and any value not set stays null.
 */
package com.melrito.mobile.activity.google_style_image_selector.datas;

import java.io.Serializable;

/**
 * What the product page hands to the image selector (intent extra {@link #EXTRA_KEY}).
 */
public class ImageSelectIntentData implements Serializable {
    /**
     * The key that ImageSelectActivityV2.getIntentData reads the object back under.
     */
    public static final String EXTRA_KEY = "image_select_intent_data";

    /**
     * No serialVersionUID is declared, so the default one is computed from the class and changes
     * when these fields change.
     */
    private String homeSelectProductCode, themeSelectTemplate, webPaperCode, webTitleKey;
    /**
     * The dates are yyyyMMdd strings, as the getters' comments say; the counts are strings too and
     * are not parsed here.
     */
    private String webStartDate, webEndDate, webPostCount, webCommentCount;

    public String getHomeSelectProductCode() {
        return homeSelectProductCode;
    }

    /**
     * Returns this, as every setter here does, so the sets can be chained.
     */
    public ImageSelectIntentData setHomeSelectProductCode(String homeSelectProductCode) {
        this.homeSelectProductCode = homeSelectProductCode;
        return this;
    }

    public String getThemeSelectTemplate() {
        return themeSelectTemplate;
    }

    public ImageSelectIntentData setThemeSelectTemplate(String themeSelectTemplate) {
        this.themeSelectTemplate = themeSelectTemplate;
        return this;
    }

    public String getWebPaperCode() {
        return webPaperCode;
    }

    public ImageSelectIntentData setWebPaperCode(String webPaperCode) {
        this.webPaperCode = webPaperCode;
        return this;
    }

    /** The book's title. */
    public String getWebTitleKey() {
        return webTitleKey;
    }

    public ImageSelectIntentData setWebTitleKey(String webTitleKey) {
        this.webTitleKey = webTitleKey;
        return this;
    }

    /** yyyyMMdd */
    public String getWebStartDate() {
        return webStartDate;
    }

    public ImageSelectIntentData setWebStartDate(String webStartDate) {
        this.webStartDate = webStartDate;
        return this;
    }

    /** yyyyMMdd */
    public String getWebEndDate() {
        return webEndDate;
    }

    public ImageSelectIntentData setWebEndDate(String webEndDate) {
        this.webEndDate = webEndDate;
        return this;
    }

    public String getWebPostCount() {
        return webPostCount;
    }

    public ImageSelectIntentData setWebPostCount(String webPostCount) {
        this.webPostCount = webPostCount;
        return this;
    }

    public String getWebCommentCount() {
        return webCommentCount;
    }

    public ImageSelectIntentData setWebCommentCount(String webCommentCount) {
        this.webCommentCount = webCommentCount;
        return this;
    }
}
