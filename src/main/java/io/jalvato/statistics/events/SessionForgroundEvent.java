package io.jalvato.statistics.events;

/**
 * Sent when the app returns to the foreground after the lifecycle time: a new session, held back
 * after a deep-link click like the session launch.
 */
public class SessionForgroundEvent extends SessionLaunchEvent {
    private static final int EVENT_CATEGORY = 9167;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
