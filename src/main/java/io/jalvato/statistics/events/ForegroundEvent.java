package io.jalvato.statistics.events;

/**
 * Sent when the app returns to the foreground within the lifecycle time.
 */
public class ForegroundEvent extends Event {
    private static final int EVENT_CATEGORY = 9166;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
