/*
 * Lifecycle states driven by Session. Each carries a numeric code of 1, 2 or 3, exposed through
 * LifecycleTracker.getPreviousSessionStatus.
 */
package io.jalvato.statistics.page;

enum AppActiveState {
    INSTALL(1),
    SESSIONSTART(1),
    SESSIONACTIVE(1),
    START(1),
    ACTIVE(1),
    INACTIVE(2),
    OFF_CANCELLED(1),
    OFF(3);

    int state;

    AppActiveState(int state) {
        this.state = state;
    }

    static AppActiveState fromOrdinal(int next) {
        int idx =  (next != START.ordinal()) ? next : 3;
        return AppActiveState.values()[idx];
    }
}
