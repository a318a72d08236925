/*
 * Goal event for a sign-in. Its setters write the user ID and email straight to the global
 * tracker, not to the event, and return this for chaining.
 */
package io.jalvato.statistics.events.inapp;

import io.jalvato.JalvaTo;
import io.jalvato.statistics.events.GoalEvent;

public class SignInEvent extends GoalEvent {
    public SignInEvent() {
        super("jalvato.user.signin");
    }

    public SignInEvent setUserId(String id) {
        JalvaTo.getTracker().setUserId(id);
        return this;
    }

    public SignInEvent setUserEmail(String email) {
        JalvaTo.getTracker().setUserEmail(email);
        return this;
    }
}
