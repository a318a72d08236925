/*
 * Adapter registered with the Application that forwards only activity create, resume and destroy,
 * plus trim-memory signals, to LifecycleTracker; the remaining callbacks are empty. Each forward
 * catches any Throwable and logs it, so errors thrown by the tracker do not propagate into the
 * host app's lifecycle dispatch.
 */
package io.jalvato.statistics.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import io.jalvato.internal.log.Logger;

@SuppressLint("NewApi")
class LifecycleCallBack
        implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Receives every forwarded call; set once by the constructor.
     */
    private LifecycleTracker lifecycleTracker;

    public LifecycleCallBack(LifecycleTracker lifecycleTracker) {
        this.lifecycleTracker = lifecycleTracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // Forwarded for all activities; LifecycleTracker decides trackability.
            lifecycleTracker.onActivityCreated(activity, savedInstanceState);
        } catch (Throwable e) {
            Logger.wtf("Error occurred in onActivityCreated", e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            lifecycleTracker.onActivityResumed(activity);
        } catch (Throwable e) {
            Logger.wtf("Error occurred in onActivityResumed", e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            // Pairs with onActivityCreated so the tracker can decrement its activity count.
            lifecycleTracker.onActivityDestroyed(activity);
        } catch (Throwable e) {
            Logger.wtf("Error occurred in onActivityDestroyed", e);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            // Every level is passed on; LifecycleTracker acts only on TRIM_MEMORY_UI_HIDDEN.
            lifecycleTracker.onTrimMemory(level);
        } catch (Throwable e) {
            Logger.wtf("Error occurred in onTrimMemory", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }
}
