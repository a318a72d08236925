/*
 * Event reporting an app launch through a deep link. Whether the background gap exceeded the
 * lifecycle time is fixed at construction. That flag picks one of three categories and, when
 * sending begins, assigns a new session ID. Sending also marks DeepLinkStatus clicked, which
 * SessionLaunchEvent checks.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;
import io.jalvato.statistics.DeepLinkStatus;
import io.jalvato.statistics.Tracker;

public class DeepLinkLaunchEvent extends Event {
    private static final int SESSION_LAUNCH_EVENT_CATEGORY = 9162;
    private static final int SESSION_FIRST_LAUNCH_EVENT_CATEGORY = 9163;
    private static final int LAUNCH_EVENT_CATEGORY = 9168;

    private String deeplinkUri;
    private Boolean timeOut;

    private DeepLinkStatus deepLinkState;

    /**
     * Global switch read by every instance's canBeSent.
     */
    public static boolean trackJalvatoLinkOnly = false;

    public DeepLinkLaunchEvent(String deeplinkUri) {
        deepLinkState = DeepLinkStatus.getInstance();
        this.deeplinkUri = deeplinkUri;

        // Sampled once here, so a background timestamp written later does not change this event's
        // category.
        timeOut = isTimeOut();
    }

    public DeepLinkLaunchEvent(DeepLink link) {
        this(link.toString());
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        deepLinkState.setState(DeepLinkStatus.State.DEEP_LINK_CLICKED);

        if (timeOut) {
            Config.getInstance().setSessionID();
        }
    }

    @Override
    public Param getEventData(Tracker tracker) {
        Param param = new Param()
                .put("deeplink", deeplinkUri);

        // The install timestamp is attached only while Config still reports a first run.
        if (Config.getInstance().isFirstTime()) {
            param.put("systemInstallTimestamp", Config.getInstance().getInstallTime());
        }

        return param;
    }

    @Override
    public boolean canBeSent() {
        // With trackJalvatoLinkOnly set, only Jalvato links are reported.
        return !trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri);
    }

    @Override
    public int getCategory() {
        // E.g. a timed-out first launch yields the first-launch session category, a timed-out
        // later launch the session category, and no timeout the plain launch category.
        if (timeOut) {
            return Config.getInstance().isFirstTime() ? SESSION_FIRST_LAUNCH_EVENT_CATEGORY : SESSION_LAUNCH_EVENT_CATEGORY;
        } else {
            return LAUNCH_EVENT_CATEGORY;
        }
    }

    private Boolean isTimeOut() {
        return JalvaTo.getLifecycleTime() < System.currentTimeMillis() - Config.getInstance().getBackgroundTimestamp() ? true : false;
    }
}
