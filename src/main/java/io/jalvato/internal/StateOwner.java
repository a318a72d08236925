package io.jalvato.internal;

import android.support.annotation.NonNull;

import io.jalvato.internal.log.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A class which has multiple states and needs to trigger various actions when state is changed.
 *
 * <p>Example use case:</p>
 * <ul>
 <li>Your activity has LOGIN and LOGOUT states</li>
 <li>When user logged in, call <code>$activity.setState(State.LOGGED_IN)</code></li>
 <li>Register multiple callbacks when your app's state changes to LOGGED_IN, with <code>$activity.observe(State.LOGGED_IN, new Callback {...})</code></li>
 </ul>
 *
 * @param <S> your defined State class. Should be in Enum.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class StateOwner<S extends Enum> {

    // Volatile because getState reads it without the lock that setState holds.
    protected volatile S currentState;

    protected volatile S previousState;

    // observe, once and setState use these maps under the same lock.
    private Map<S, List<Callback>>
            observers = new HashMap<>(),
            oneTimeCallbacks = new HashMap<>();

    /**
     * Register a callback method that is executed when state changes to <code>state</code>.
     * @param state The state on which, your callback should be executed.
     * @param callback Callback to execute
     */
    public synchronized void observe( S state, Callback callback) {
        // Callbacks for one state run in the order they were registered.
        List<Callback> callbacks = observers.get(state);

        if (callbacks == null) {
            callbacks = new LinkedList<>();
            observers.put(state, callbacks);
        }

        callbacks.add(callback);
    }

    /**
     * Register a callback method that is executed once, when state is changed to <code>state</code>.
     * If the current state already equals <code>state</code>, the callback is executed immediately.
     * @param state The state on which, your callback should be executed.
     * @param callback Callback to execute
     */
    public synchronized void once(S state, Callback callback) {
        // Identity comparison is enough because S is an enum. A match runs the callback now, and
        // it is never stored.
        if (currentState == state) {
            callback.call();
            return;
        }

        List<Callback> callbacks = oneTimeCallbacks.get(state);

        if (callbacks == null) {
            callbacks = new LinkedList<>();
            oneTimeCallbacks.put(state, callbacks);
        }

        callbacks.add(callback);
    }

    /**
     * Changes state of this object. Calls all callbacks associated with given state.
     *
     * @param state New state to be set
     * @see #observe(Enum, Callback)
     */
    public synchronized void setState(S state) {
        try{
            // previousState is set before any callback runs, so callbacks can read both the old
            // and the new state.
            previousState = currentState;
            currentState = state;

            // Persistent observers always run before the one-time callbacks for the same state.
            if( observers.containsKey(state) ) {
                for(Callback callback : observers.get(state))
                    callback.call();
            }

            // A one-time callback that calls once for this same state runs that callback
            // immediately, because currentState is already set.
            if( oneTimeCallbacks.containsKey(state) ) {
                for(Callback callback : oneTimeCallbacks.get(state))
                    callback.call();

                // If a callback throws, the catch skips this removal and the remaining callbacks,
                // so those one-time callbacks run again on the next switch to this state.
                oneTimeCallbacks.remove(state);
            }

            // The very first transition from null is not logged.
            if( previousState != null )
                Logger.i("%s state : %s -> %s", this.getClass().getSimpleName(), previousState.name(), currentState.name());
        } catch(Exception ex) {
            Logger.d(ex.getMessage());
        }
    }

    /**
     * Get current state of this object.
     *
     * @return current state
     */
    @NonNull public S getState() {
        // Null until setState is first called.
        return currentState;
    }

    /**
     * Get previous state of this object.
     *
     * @return previous state
     */
    public S getPreviousState() {
        return previousState;
    }

    /**
     * Callback method used when state changes.
     */
    public interface Callback {
        public void call();
    }
}
