package com.melrito.common.utils.ui;

import android.app.Activity;
import android.util.DisplayMetrics;

public class UIUtil {
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
