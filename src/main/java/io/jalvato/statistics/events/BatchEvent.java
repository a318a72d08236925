/*
 * Event that is sent only when app info needs refreshing. Just before it is sent, it samples
 * Config's last app-info update time, and canBeSent reports that result.
 */
package io.jalvato.statistics.events;

import io.jalvato.Config;
import io.jalvato.internal.Param;
import io.jalvato.statistics.Tracker;

public class BatchEvent extends Event {
    private static final int EVENT_CATEGORY = 8601;

    public boolean checkAppInfoBoolean = false;

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param();
    }

    @Override
    public boolean canBeSent() {
        return checkAppInfoBoolean;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();

        checkAppInfoBoolean = checkAppInfoUpdate();
    }

    /**
     * Returns true if no update was ever recorded (zero) or if more than seven whole days have
     * passed. E.g. 8.5 days gives 8 > 7 and passes, but 7.9 days truncates to 7 and fails.
     */
    public boolean checkAppInfoUpdate() {
        long lastAppInfoUpdateDate = Config.getInstance().getLastAppInfoUpdateDate();
        long callTime = System.currentTimeMillis();
        long aDay = 1000 * 60 * 60 * 24;

        if (lastAppInfoUpdateDate == 0) {
            return true;
        } else {
            // more than seven days since the last update
            return (callTime - lastAppInfoUpdateDate) / aDay > 7;
        }
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
