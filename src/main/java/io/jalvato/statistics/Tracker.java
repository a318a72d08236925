/*
 * Turns an Event into a queued request. On the caller's thread, send runs the event's hooks and
 * reads its category and data, plus the current user and session. It then builds and enqueues the
 * request on the serial executor. A first-launch category gets a request that updates the
 * attribution from the server once the server has accepted it. A batch event also records the last
 * app-info update time. cancelSending goes through the same serial thread.
 */
package io.jalvato.statistics;

import android.content.Context;

import io.jalvato.Config;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.internal.Param;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.events.BatchEvent;
import io.jalvato.statistics.events.Event;

/**
 * Turns events into event requests for the queue.
 */
public class Tracker {
    /**
     * Events of this category get a FirstLaunchRequest instead of a plain EventRequest.
     */
    private static final int FIRST_LAUNCH_EVENT_CATEGORY = 9163;

    private final Context context;
    private final EventQueue eventQueue;
    private final Attribution attribution;

    /**
     * Read at each send, so a change applies only to events sent after it.
     */
    private String userId;
    private String userEmail;

    public Tracker(Context context, EventQueue eventQueue, Attribution attribution) {
        this.context = context;
        this.eventQueue = eventQueue;
        this.attribution = attribution;
    }

    /**
     * The hooks and the event's data are read now; the request, which needs the device info, is
     * built on the serial thread, after the device info fetch.
     */
    public void send(Event event) {
        event.onBeforeSendingEvent();
        // An event that cannot be sent returns here. onBeforeSendingEvent has already run, and
        // onAfterSendingEvent never does.
        if (!event.canBeSent()) return;

        final int category = event.getCategory();
        final Param eventData = event.getEventData(this);
        // User and session are copied now, so a later setUserId or a new session id does not
        // change an event already handed in.
        final Param user = new Param()
                .put("externalUserID", userId)
                .put("externalUserEmail", userEmail);
        final Param session = new Param()
                .put("sessionID", Config.getInstance().getSessionID());
        final boolean isBatch = event instanceof BatchEvent;

        JalvaToExecutor.runSerialTask(new Runnable() {
            @Override
            public void run() {
                Param param = new Param()
                        .put("eventData", eventData)
                        .put("device", DeviceInfo.getInstance().serialize())
                        .put("user", user)
                        .put("session", session);

                // For example, category 9163 gives a FirstLaunchRequest, while any other category,
                // such as the purchase category 9364, gives a plain EventRequest.
                eventQueue.enqueue(category == FIRST_LAUNCH_EVENT_CATEGORY
                        ? new FirstLaunchRequest(category, param)
                        : new EventRequest(category, param));

                // The time is recorded when the request is queued, not when the server receives
                // it.
                if (isBatch) {
                    Config.getInstance().setLastAppInfoUpdateDate(System.currentTimeMillis());
                }
            }
        });

        // Runs right after the task is handed to the executor, before the request is built or
        // delivered.
        event.onAfterSendingEvent();
    }

    /**
     * Runs after the sends handed in before it, so it finds their requests in the queue.
     */
    public void cancelSending(final int category) {
        JalvaToExecutor.runSerialTask(new Runnable() {
            @Override
            public void run() {
                eventQueue.remove(category);
            }
        });
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    /**
     * Asks for the attribution result once the first launch has reached the server.
     */
    private class FirstLaunchRequest extends EventRequest {
        FirstLaunchRequest(int category, Param param) {
            super(category, param);
        }

        @Override
        public void callAsync(final Callback callback) {
            // Wraps the caller's callback. The caller is told first, and then attribution is
            // fetched if the response did not fail.
            super.callAsync(new Callback() {
                @Override
                public void done(ABRequest request, ABResponse response) {
                    callback.done(request, response);
                    if (!response.isFailed()) {
                        attribution.updateFromServer(context);
                    }
                }
            });
        }
    }
}
