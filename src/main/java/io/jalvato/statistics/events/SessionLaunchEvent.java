/*
 * Event for the start of a new session, sent with no data. It is held back while DeepLinkStatus is
 * DEEP_LINK_CLICKED, because a DeepLinkLaunchEvent then reports the launch with its own session
 * category. Sending it assigns a new session ID.
 */
package io.jalvato.statistics.events;

import io.jalvato.Config;
import io.jalvato.internal.Param;
import io.jalvato.statistics.DeepLinkStatus;
import io.jalvato.statistics.Tracker;

public class SessionLaunchEvent extends Event {
    private static final int EVENT_CATEGORY = 9160;

    public SessionLaunchEvent() {}

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param();
    }

    @Override
    public boolean canBeSent() {
        return DeepLinkStatus.getInstance().getState() != DeepLinkStatus.State.DEEP_LINK_CLICKED;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        Config.getInstance().setSessionID();
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
