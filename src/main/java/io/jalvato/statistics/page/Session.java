/*
 * Counts trackable activities and turns create, resume, destroy and background signals into
 * AppActiveState changes that StateOwner observers act on. On a resume from the background or a
 * cold start, it picks a session state if more than the lifecycle time has passed since the stored
 * background timestamp, and a plain state otherwise. When the count drops to zero it announces OFF
 * and checks again 700 ms later, cancelling the close if activities were counted again.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.internal.StateOwner;
import io.jalvato.internal.log.Logger;

import static io.jalvato.statistics.page.AppActiveState.ACTIVE;
import static io.jalvato.statistics.page.AppActiveState.INACTIVE;
import static io.jalvato.statistics.page.AppActiveState.INSTALL;
import static io.jalvato.statistics.page.AppActiveState.OFF;
import static io.jalvato.statistics.page.AppActiveState.SESSIONACTIVE;
import static io.jalvato.statistics.page.AppActiveState.SESSIONSTART;
import static io.jalvato.statistics.page.AppActiveState.START;

class Session extends StateOwner<AppActiveState> {
    private static final String KEY_PREVIOUS_STATE = "previous_state";
    private static final String KEY_CURRENT_STATE  = "current_state";

    private static final int INACTIVE_TIMEOUT = 800;

    private static final int OFF_CONFIRM_TIMEOUT = 700;

    /**
     * One-shot flag: createActivity sets it and activityResumed clears it. So each created
     * activity is counted once, at its first resume, and returning to an existing activity adds
     * nothing.
     */
    boolean trackable = false;
    boolean isOnForeground = false;
    /**
     * Trackable activities counted and not yet destroyed.
     */
    int createdCounter = 0;

    private Handler handler;
    private Config config;

    public Session() {
        handler = new Handler();
        config = Config.getInstance();
        previousState = OFF;
        currentState = OFF;
    }

    private void start(Context context) {
        trackable = true;
        setState(START);
    }

    public void createActivity(Activity activity) {
        // On a first run, INSTALL replaces the launch path. isOnForeground is set here, so the
        // following resume takes the else branch and counts the activity.
        if (Config.getInstance().isFirstTime()) {
            setState(INSTALL);
            isOnForeground = true;

            addActivity(activity);
        }

        trackable = true;
    }

    public void activityResumed(Activity activity) {
        if (!isOnForeground) {
            isOnForeground = true;

            // E.g. with a background timestamp 10 minutes old and a shorter lifecycle time, a
            // resume with activities still counted gives SESSIONACTIVE, and one with none gives
            // SESSIONSTART.
            if (isTimeOut()) {
                if (createdCounter > 0) {           // session foreground
                    setState(SESSIONACTIVE);
                    Logger.v("App is on session_foreground ");
                }
                else  {
                    setState(SESSIONSTART);         // launch session
                    Logger.v("Started launch session.");

                    addActivity(activity);
                }
            } else if (createdCounter > 0) {        // foreground
                setState(ACTIVE);
                Logger.v("App is on foreground.");
            }
            else  {
                setState(START);                    // launch
                addActivity(activity);
                Logger.v("Started launch");
            }
        } else {
            addActivity(activity);
        }
        trackable = false;
    }

    public void addActivity(Activity activity) {
        if (trackable) {
            createdCounter++;
            Logger.i("Activity Added : %s (count=%d)", activity.getClass().getSimpleName(), createdCounter);
        }
    }

    public void background() {
        if (isOnForeground) {
            isOnForeground = false;
            setState(INACTIVE);
            Logger.v("App is on background.");
        }
    }

    public void removeActivity(Activity activity) {
        // At zero, OFF is set at once, and the close is confirmed only after OFF_CONFIRM_TIMEOUT
        // on the handler's thread.
        createdCounter--;
        if (createdCounter == 0) {
            setState(OFF);
            handler.postDelayed(delayedCloseRunnable, OFF_CONFIRM_TIMEOUT);
        }
        Logger.i("Activity Removed : %s (count=%d)", activity.getClass().getSimpleName(), createdCounter);
    }

    private Runnable delayedCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closeSessionIfNeeded();
        }
    };

    private void closeSessionIfNeeded() {
        if (createdCounter == 0) {   //real close
            // Clearing trackable stops counting until the next createActivity.
            trackable = false;
            Config.getInstance().updateLastSessionDate();
        }
        else {  //cancel close
            // The count rose again within the delay, so OFF_CANCELLED is announced to withdraw the
            // shutdown event, and the state from getPreviousState() is applied again.
            AppActiveState last = getPreviousState();
            setState(AppActiveState.OFF_CANCELLED);
            setState(last);
        }
    }

    private boolean isTimeOut() {
        return JalvaTo.getLifecycleTime() < System.currentTimeMillis() - config.getBackgroundTimestamp() ? true : false;
    }
}
