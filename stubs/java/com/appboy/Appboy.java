// Stand-in for the Appboy SDK's Appboy (not served on Maven Central): only what AppboyIntegrator calls.
package com.appboy;

import android.content.Context;

public class Appboy {
    private static Appboy instance;

    private final AppboyUser currentUser = new AppboyUser();

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }
}
