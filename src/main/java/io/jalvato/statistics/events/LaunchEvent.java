package io.jalvato.statistics.events;

/**
 * Sent when the app is launched within the lifecycle time of its last background.
 */
public class LaunchEvent extends Event {
    private static final int EVENT_CATEGORY = 9165;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
