package io.jalvato.statistics.events;

import io.jalvato.Config;
import io.jalvato.statistics.DeepLinkStatus;

/**
 * Sent when the app returns to the foreground after the lifecycle time: a new session.
 */
public class SessionForgroundEvent extends Event {
    private static final int EVENT_CATEGORY = 9167;

    @Override
    public boolean canBeSent() {
        // As with SessionLaunchEvent, a deep-link launch reports this return instead.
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
