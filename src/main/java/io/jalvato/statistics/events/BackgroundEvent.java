/*
 * Event marking the app's move to the background, under a fixed category.
 */
package io.jalvato.statistics.events;

public class BackgroundEvent extends Event {
    private static final int EVENT_CATEGORY = 9269;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
