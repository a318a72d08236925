/*
 * Batches outgoing requests, retries failed ones and keeps pending failures in shared preferences
 * so they outlive the process. enqueue gathers requests for five seconds, then passes each to
 * sendNow. sendNow sends right away, or, when offline, parks the request in failQueue and
 * registers a connectivity receiver that later calls retrySending. Failed responses other than
 * HTTP 400 go back through the shared callback after a delay. When ensureRequestMode is false,
 * enqueue sends at once, and the stored queue is neither loaded nor flushed by retrySending.
 */
package io.jalvato.internal.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.net.HttpURLConnection;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

public class RequestQueue {
    private static final int SEND_DELAY = 5000;
    private static final IntentFilter RECONNECT_INTENT = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    public static boolean ensureRequestMode = true;

    private volatile boolean collectingRequests = false;
    private Queue<ABRequest> requestQueue = new LinkedBlockingQueue<>();
    private Queue<ABRequest> failQueue = new LinkedBlockingQueue<>();
    private Context context;
    private SharedPreferences prefs;
    private ConnectivityManager cm;

    private final ABRequest.Callback responseCallback = new ABRequest.Callback() {
        @Override
        public void done(final ABRequest request, ABResponse response) {
            // Failed requests (except bad requests) are retried with a doubling delay until it exceeds the cap
            if (response.isFailed() && response.status != HttpURLConnection.HTTP_BAD_REQUEST) {
                // The delay starts at 1000 and doubles. The first failure schedules a retry after
                // 1000 ms; a second failure makes it 2000, above 1024, so nothing more is
                // scheduled.
                if (request.retryDelay == 0) {
                    request.retryDelay = 1000;
                } else {
                    request.retryDelay *= 2;
                }
                if (request.retryDelay <= 1024) {
                    // The request stays in failQueue and in storage while it waits, so it can be
                    // restored after a restart. It is taken out just before it is re-sent.
                    addToFailQueue(request);
                    JalvaToExecutor.runAfterTime(request.retryDelay, new Runnable() {
                        @Override
                        public void run() {
                            Logger.v("Retrying request after %d seconds.", request.retryDelay);
                            removeFromFailQueue(request);
                            request.callAsync(responseCallback);
                        }
                    });
                }
            }
        }
    };

    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected()) {
                // Unregistering once online stops later connectivity broadcasts from triggering
                // repeated flushes.
                RequestQueue.this.context.unregisterReceiver(this);

                Logger.i("Internet reconnected!");
                retrySending();
            }
        }
    };

    public RequestQueue(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        loadOfflineQueue();
    }

    private void loadOfflineQueue() {
        if (ensureRequestMode) {
            try {
                // A missing key yields an empty array. Any parse or conversion error stops
                // loading, but entries added before it are kept.
                JSONArray jsonQueue = new JSONArray(prefs.getString("queue", "[]"));
                int length = jsonQueue.length();
                for (int i = 0; i < length; i++) {
                    failQueue.add(ABRequest.fromJson(jsonQueue.get(i).toString()));
                }

            } catch (Exception e) {
                Logger.e("Failed to load offline request queue", e);
            }
        }
    }


    void retrySending() {
        if (ensureRequestMode) {
            ABRequest request;
            // Polling drains failQueue. Requests that fail again are put back by responseCallback.
            while ((request = failQueue.poll()) != null) {
                if (request.retryDelay > 1024) {
                    // The polled request is already out of the queue, so this call only rewrites
                    // the stored copy, dropping the request.
                    removeFromFailQueue(request);
                }
                else {
                    request.callAsync(responseCallback);
                }
            }
            // Persists the drained queue, plus any failures already re-added by callbacks.
            saveQueueToOffline();
            Logger.i("Retry sending all request");
        }
    }

    public void sendNow(ABRequest request) {
        request.shouldBackoff = true;

        if (!isNetworkConnected()) {
            addToFailQueue(request);

            context.registerReceiver(reconnectReceiver, RECONNECT_INTENT);
            Logger.d("Internet is not connected - pending request. [waitingQueueLength=%d]", failQueue.size());
        }
        else {
            request.callAsync(responseCallback);
            // A successful send while online is taken as the moment to flush requests that piled
            // up while offline.
            if (!failQueue.isEmpty()) {
                retrySending();
            }
        }
    }

    public void enqueue(ABRequest request) {
        if (!ensureRequestMode) {
            sendNow(request);
            return;
        }

        requestQueue.add(request);
        // Only the first request in a window schedules the flush; later ones wait in requestQueue
        // for it.
        if (!collectingRequests) {

            Logger.v("Collecting requests...");

            collectingRequests = true;
            JalvaToExecutor.runAfterTime(SEND_DELAY, new Runnable() {
                @Override
                public void run() {
                    Logger.v("Finished collecting. Sending %d requests.", requestQueue.size());
                    // Clearing the flag before draining means a request enqueued during the drain
                    // opens a new window.
                    collectingRequests = false;
                    ABRequest request;
                    while ((request = requestQueue.poll()) != null) {
                        sendNow(request);
                    }
                }
            });
        }
    }

    private void addToFailQueue(ABRequest request) {
        failQueue.add(request);
        saveQueueToOffline();
    }

    private void removeFromFailQueue(ABRequest request) {
        failQueue.remove(request);
        saveQueueToOffline();
    }

    /**
     * Rewrites the whole failQueue as one JSON array under the "queue" key, the same key
     * loadOfflineQueue reads.
     */
    private void saveQueueToOffline() {
        JSONArray jsonQueue = new JSONArray();
        for (ABRequest req : failQueue) {
            jsonQueue.put(req.toJson());
        }
        prefs.edit().putString("queue", jsonQueue.toString()).apply();
    }

    private boolean isNetworkConnected() {
        NetworkInfo activeNetwork =  cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected here.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
