/*
 * Goal event for a sign-up. Its setters write the user ID and email straight to the global
 * tracker, not to the event, and return this for chaining.
 */
package io.jalvato.statistics.events.inapp;

import io.jalvato.JalvaTo;
import io.jalvato.statistics.events.GoalEvent;

public class SignUpEvent extends GoalEvent {
    public SignUpEvent() {
        super("jalvato.user.signup");
    }

    public SignUpEvent setUserId(String id) {
        JalvaTo.getTracker().setUserId(id);
        return this;
    }

    public SignUpEvent setUserEmail(String email) {
        JalvaTo.getTracker().setUserEmail(email);
        return this;
    }
}
