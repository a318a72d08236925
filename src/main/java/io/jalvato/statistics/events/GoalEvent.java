/*
 * Builds an app-defined goal event: the constructor takes the category, the chaining setters add
 * an action and a label, and getEventData writes the category with put and the other two with
 * maybePut, under the class's fixed category number.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.Param;
import io.jalvato.statistics.Tracker;

/**
 * An app-defined goal: a category string with an optional action and label.
 */
public class GoalEvent extends Event {
    private static final int EVENT_CATEGORY = 9360;

    private String category;
    private String action;
    private String label;

    public GoalEvent(String category) {
        this.category = category;
    }

    /**
     * Returns this so calls chain, as in new GoalEvent(c).setAction(a).setLabel(l).
     */
    public GoalEvent setAction(String action) {
        this.action = action;
        return this;
    }

    public GoalEvent setLabel(String label) {
        this.label = label;
        return this;
    }

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param()
                .put("category", category)
                .maybePut("action", action)
                .maybePut("label", label);
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
