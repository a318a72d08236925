package io.jalvato.statistics.events;

/**
 * Sent when the last activity has closed.
 */
public class AppShutdownEvent extends Event {
    private static final int EVENT_CATEGORY = 9260;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
