/*
 * Event reporting an install, carrying the install time read from Config at construction plus the
 * given referrer.
 */
package io.jalvato.statistics.events;

import io.jalvato.Config;
import io.jalvato.internal.Param;
import io.jalvato.statistics.Tracker;

public class InstallEvent extends Event {
    private static final int EVENT_CATEGORY = 9161;

    private long installTime;
    private String referrer;

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        // Assigns a new session ID right before this event goes out.
        Config.getInstance().setSessionID();
    }

    public InstallEvent(String referrer) {
        this.referrer = referrer;
        // Captured now, not at send time.
        this.installTime = Config.getInstance().getInstallTime();
    }

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param()
                .put("systemInstallTimestamp", installTime)
                .maybePut("googleReferrer", referrer);
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
