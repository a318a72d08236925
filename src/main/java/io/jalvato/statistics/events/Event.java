/*
 * Base for statistics events: the default hooks do nothing, allow sending and give empty data, and
 * each subclass supplies its category.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.Param;
import io.jalvato.statistics.Tracker;

public abstract class Event {
    public void onBeforeSendingEvent() {}
    public void onAfterSendingEvent() {}
    public boolean canBeSent() {
        return true;
    }
    public Param getEventData(Tracker tracker) {
        return new Param();
    }
    public abstract int getCategory();
}
