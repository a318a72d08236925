/*
 * Entry point that wires up the SDK's shared objects in a fixed order and exposes them through
 * static getters, which return null until init has run. init stores the app id and the token and
 * creates Config first. It then queues the device-info fetch on the serial executor. Next it
 * builds the attribution, the event queue and the tracker, then the lifecycle tracker, and then
 * deep links. Last, it loads and sends the stored events.
 */
package io.jalvato;

import android.content.Context;

import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.internal.networking.ABHttpClient;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.Attribution;
import io.jalvato.statistics.EventQueue;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.page.LifecycleTracker;
import io.jalvato.statistics.page.PageInfoRegistry;

/**
 * Entry point of the SDK: init sets up every part once, at the app's start.
 */
public class JalvaTo {
    /**
     * Session timeout: a return within this time continues the session.
     */
    private static final long LIFECYCLE_TIME = 30 * 1000;

    public static String appId;

    private static Tracker tracker;
    private static LifecycleTracker lifecycleTracker;
    private static PageInfoRegistry pageInfoRegistry;

    public static void init(Context context, String appName, String token) {
        // Only the application context is passed on, so the long-lived objects hold no activity.
        final Context appContext = context.getApplicationContext();
        appId = appName;
        ABHttpClient.token = token;
        // Must come before the code below, because UuidProvider and Tracker read
        // Config.getInstance().
        Config.init(appContext);

        // Queued on the serial thread before any event can be sent. So request building, which
        // Tracker also runs on that thread, comes after the device-info fetch.
        JalvaToExecutor.runSerialTask(new Runnable() {
            @Override
            public void run() {
                DeviceInfo.getInstance().fetch(appContext);
            }
        });

        Attribution attribution = new Attribution();
        attribution.load();

        EventQueue eventQueue = new EventQueue(appContext);
        tracker = new Tracker(appContext, eventQueue, attribution);

        pageInfoRegistry = new PageInfoRegistry();
        lifecycleTracker = new LifecycleTracker(appContext, pageInfoRegistry);
        lifecycleTracker.setTracker(tracker);

        DeepLink.init(appContext);
        eventQueue.loadAndSend();
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public static LifecycleTracker getLifecycleTracker() {
        return lifecycleTracker;
    }

    public static PageInfoRegistry getPageInfoRegistry() {
        return pageInfoRegistry;
    }

    public static long getLifecycleTime() {
        return LIFECYCLE_TIME;
    }
}
