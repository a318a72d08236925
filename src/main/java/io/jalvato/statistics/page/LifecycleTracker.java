/*
 * Turns Android lifecycle callbacks into statistics events. LifecycleCallBack feeds activity and
 * trim-memory signals here, and these update a Session state machine and the page registry.
 * Observers registered in the constructor map each Session state to events sent through the
 * Tracker, several of them after a delay on JalvaToExecutor. Because the observers send through
 * the tracker field, setTracker must be called before Session state changes reach them. The
 * background timestamp stored on INACTIVE is what later resumes and deep links compare with the
 * lifecycle time to decide whether a new session starts.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;

import io.jalvato.Config;
import io.jalvato.internal.StateOwner;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.DeepLinkStatus;
import io.jalvato.statistics.Installer;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.AppShutdownEvent;
import io.jalvato.statistics.events.BackgroundEvent;
import io.jalvato.statistics.events.BatchEvent;
import io.jalvato.statistics.events.ForegroundEvent;
import io.jalvato.statistics.events.LaunchEvent;
import io.jalvato.statistics.events.PageViewEvent;
import io.jalvato.statistics.events.SessionForgroundEvent;
import io.jalvato.statistics.events.SessionLaunchEvent;

import static io.jalvato.statistics.page.AppActiveState.ACTIVE;
import static io.jalvato.statistics.page.AppActiveState.INACTIVE;
import static io.jalvato.statistics.page.AppActiveState.INSTALL;
import static io.jalvato.statistics.page.AppActiveState.OFF;
import static io.jalvato.statistics.page.AppActiveState.OFF_CANCELLED;
import static io.jalvato.statistics.page.AppActiveState.SESSIONACTIVE;
import static io.jalvato.statistics.page.AppActiveState.SESSIONSTART;
import static io.jalvato.statistics.page.AppActiveState.START;

public class LifecycleTracker {
    /**
     * Single object registered for both activity and component callbacks, kept so that it can be
     * unregistered.
     */
    LifecycleCallBack callback;
    /**
     * Static and read only in the constructor, so disableAutoLifecycleTracking has effect only if
     * it runs before a LifecycleTracker is built.
     */
    static boolean autoLifecycleTracking = true;

    private PageInfoRegistry pageInfoRegistry;
    private Tracker tracker;
    private boolean pageTrackingEnabled = false;

    /**
     * Built with this tracker, so its Handler binds to the constructing thread's Looper, where the
     * delayed close check runs.
     */
    private Session session = new Session();

    public LifecycleTracker(Context context, PageInfoRegistry pageInfoRegistry) {
        this.pageInfoRegistry = pageInfoRegistry;

        if (autoLifecycleTracking) {
            registerActivityLifecycleHandler(context);
        }

        // Observers are registered even without automatic tracking, so lifecycle methods called
        // manually still produce events.
        this.observeSession(context);
    }

    public static void disableAutoLifecycleTracking() {
        autoLifecycleTracking = false;
    }

    private void registerActivityLifecycleHandler(Context context) {
        // Application activity lifecycle callbacks need API 14, so older devices get only an error
        // log and no automatic tracking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            callback = new LifecycleCallBack(this);
            Application app = (Application) context.getApplicationContext();
            app.registerComponentCallbacks(callback);
            app.registerActivityLifecycleCallbacks(callback);
        } else {
            String user_manual_url = "https://docs.sdk-vendor.example/ko/advance/2-5-3.html";
            Logger.e("You're running lower than Android 4.0; but automatic lifecycle tracking is enabled." +
                    " you need to disable it and do it manually.\n" +
                    "For details, see " + user_manual_url);
        }
    }

    private void observeSession(Context context) {
        session.observe(INSTALL, new StateOwner.Callback() {
            @Override
            public void call() {
                // After 5 s, and only if Config still reports a first run, runs Installer and
                // sends a BatchEvent.
                JalvaToExecutor.runAfterTime(5000, new Runnable() {
                    @Override
                    public void run() {
                        if (Config.getInstance().isFirstTime()) {
                            Installer.install(context);
                            tracker.send(new BatchEvent());
                        }
                    }
                });
            }
        });

        session.observe(SESSIONSTART, new StateOwner.Callback() {
            @Override
            public void call() {
                // Within this 2 s delay a DeepLinkLaunchEvent may mark DeepLinkStatus clicked,
                // which makes SessionLaunchEvent.canBeSent return false. The status is cleared
                // right after, so it affects only this launch.
                JalvaToExecutor.runAfterTime(2000, new Runnable() {
                    @Override
                    public void run() {
                        tracker.send(new SessionLaunchEvent());
                        DeepLinkStatus.getInstance().clear();
                        // The BatchEvent goes out only when its app-info check finds no recorded
                        // update, or one more than seven days old.
                        tracker.send(new BatchEvent());
                    }
                });
            }
        });

        session.observe(SESSIONACTIVE, new StateOwner.Callback() {
            @Override
            public void call() {
                JalvaToExecutor.runAfterTime(2000, new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the delayed task runs, not when SESSIONACTIVE was entered.
                        if (session.getPreviousState() == INACTIVE) {
                            tracker.send(new SessionForgroundEvent());
                            DeepLinkStatus.getInstance().clear();
                            tracker.send(new BatchEvent());
                        }
                    }
                });
            }
        });

        session.observe(START, new StateOwner.Callback() {
            @Override
            public void call() {
                JalvaToExecutor.runAfterTime(2000, new Runnable() {
                    @Override
                    public void run() {
                        // Used for a start without timeout and no counted activities, with the
                        // same 2 s delay and clearing of DeepLinkStatus between the two sends.
                        tracker.send(new LaunchEvent());
                        DeepLinkStatus.getInstance().clear();
                        tracker.send(new BatchEvent());
                    }
                });
            }
        });

        session.observe(ACTIVE, new StateOwner.Callback() {
            @Override
            public void call() {
                // Runs immediately, and sends a ForegroundEvent only when ACTIVE follows INACTIVE.
                if (session.getPreviousState() == INACTIVE) {
                    tracker.send(new ForegroundEvent());
                }
            }
        });

        session.observe(INACTIVE, new StateOwner.Callback() {
            @Override
            public void call() {
                // The timestamp stored next is read by Session and DeepLinkLaunchEvent to decide
                // whether the next resume or deep link starts a new session.
                tracker.send(new BackgroundEvent());

                // 백그라운드로 진입한 시간 기록
                Config.getInstance().setBackgroundTimestamp(System.currentTimeMillis());
            }
        });

        session.observe(OFF, new StateOwner.Callback() {
            @Override
            public void call() {
                Logger.i("App is shutting down.");
                // Session enters OFF when its activity count reaches zero; OFF_CANCELLED may still
                // withdraw this event.
                tracker.send(new AppShutdownEvent());
            }
        });

        session.observe(OFF_CANCELLED, new StateOwner.Callback() {
            @Override
            public void call() {
                // A throwaway AppShutdownEvent supplies the category whose pending send is
                // cancelled.
                tracker.cancelSending(new AppShutdownEvent().getCategory());
            }
        });
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.d(activity.getClass().getSimpleName() + " activity trackable onCreate : " + String.valueOf(pageInfoRegistry.isTrackable(activity)));

        // Every activity is registered, but only trackable ones reach the session.
        // onActivityDestroyed applies the same filter, so the count stays balanced.
        pageInfoRegistry.register(activity);

        if (!pageInfoRegistry.isTrackable(activity)) return;

        session.createActivity(activity);
    }

    public void onActivityResumed(Activity activity) {
        // Session sees every resume, trackable or not, before the duplicate-page check.
        session.activityResumed(activity);

        // Resuming the activity already recorded as the current page sends no second page view.
        if (activity.getClass().getName().equals(pageInfoRegistry.currentPageInfo.componentName))
            return;

        // update current pageInfo
        pageInfoRegistry.setCurrentPage(activity);

        // page tracking
        if (isPageTrackingEnabled() && pageInfoRegistry.isTrackable(activity)) {
            tracker.send(new PageViewEvent());
        }
    }

    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI is hidden, so it serves as the
        // background signal; other levels are ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Logger.d("createdCounter onTrimMemory : " + String.valueOf(session.createdCounter));
            session.background();
        }
    }

    public void onActivityDestroyed(Activity activity) {

        Logger.d(activity.getClass().getSimpleName() + " activity trackable onDestroy : " + String.valueOf(pageInfoRegistry.isTrackable(activity)));

        if (!pageInfoRegistry.isTrackable(activity)) return;

        session.removeActivity(activity);
    }

    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    public void setPageTrackingEnabled(boolean enabled) {
        pageTrackingEnabled = enabled;
    }

    public boolean isPageTrackingEnabled() {
        return pageTrackingEnabled;
    }

    public int getPreviousSessionStatus() {
        // Numeric code of the previous state: 1, 2 for INACTIVE, or 3 for OFF.
        return session.getPreviousState().state;
    }

    @VisibleForTesting
    public void unregisterActivityLifecycleHandler(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application app = (Application) context.getApplicationContext();
            app.unregisterActivityLifecycleCallbacks(callback);
            app.unregisterComponentCallbacks(callback);
        }
    }
}
