package com.melrito.common.trackers;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

public class SnapsAppsFlyer {

    /** Hands the push registration id to AppsFlyer as the uninstall-tracking token. */
    public static void setUpdateUninstallToken(Context context, String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
    }
}
