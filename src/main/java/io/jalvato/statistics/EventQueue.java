/*
 * Batches event requests, keeps them in three queues mirrored as JSON arrays in the "ab_session"
 * SharedPreferences, and sends them through ABRequest. enqueue applies drop rules against the last
 * queued event, adds to requestQueue and opens one delayed flush per collection window, and flush
 * hands each request to sendNow. sendNow parks requests in localFailQueue while offline, with a
 * receiver that drains them on reconnect. Failed sends go to failQueue on a doubling retry timer,
 * and requests whose delay grew too large go to a secondary endpoint instead. loadAndSend restores
 * and resends all three queues; with ensureRequestMode off, enqueue sends at once.
 */
package io.jalvato.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

@SuppressWarnings("unused")
public class EventQueue {
    /**
     * Collection window in milliseconds: events enqueued within 5 seconds of the first are flushed
     * together.
     */
    private static final int SEND_DELAY = 5000;

    /**
     * If true, requests are collected and persisted before sending.
     */
    public static boolean ensureRequestMode = true;

    /**
     * Shared by both offline paths in sendNow to wake reconnectReceiver.
     */
    private static final IntentFilter RECONNECT_INTENT = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private SharedPreferences prefs;
    private ConnectivityManager cm;

    private Context context;

    /**
     * Set when a window opens and cleared by the delayed task, so later enqueues in the same
     * window only add to the queue.
     */
    private volatile boolean isRequestCollectorRunning = false;

    /**
     * requestQueue holds new events awaiting the batched flush, failQueue holds requests waiting
     * on a retry timer, and localFailQueue holds requests parked while offline; each is persisted
     * under its own name.
     */
    private RequestQueue
            requestQueue = new RequestQueue("requestQueue")
            , failQueue = new RequestQueue("failQueue")
            , localFailQueue = new RequestQueue("localFailQueue");

    public EventQueue(Context context) {
        // Receiver registration and unregistration both go through this application context, so
        // they match.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Each call appends the stored entries to what is already in memory, and each add re-saves its
     * queue.
     */
    public void loadAndSend() {
        if (!ensureRequestMode) return;

        requestQueue.loadFromOffline();
        failQueue.loadFromOffline();
        localFailQueue.loadFromOffline();

        if (!requestQueue.isEmpty())
            flush(requestQueue);

        if (!failQueue.isEmpty())
            flush(failQueue);

        // localFlush is used here because sendNow can put requests back into localFailQueue while
        // it drains.
        if (!localFailQueue.isEmpty())
            localFlush(localFailQueue);
    }

    public void enqueue(EventRequest request) {
        /**
         * When attempt to send some specific events, and there are duplicated events already in queue,
         * then ignore requests.
         */
        // Ignore 9165, 9166 event caused by 9162, 9168 event
        if (request.eventCategory == 9162 || request.eventCategory == 9168) {
            // Only the tail of requestQueue is checked. Example: with [..., 9166, 9165] queued, a
            // 9162 removes 9165 and then 9166; with [..., 9165, 9166] it removes only 9166, since
            // 9165 is no longer last.
            removeTopEvent(9165);
            removeTopEvent(9166);
        } else if (request.eventCategory == 9165 || request.eventCategory == 9166) {
            // An incoming 9165 or 9166 is dropped when the last queued event is 9162 or 9168.
            if (isTopEvent(9162)) {
                Logger.d("ignoring " + request.eventCategory + " event caused by 9162 event");
                return;
            } else if (isTopEvent(9168)) {
                Logger.d("ignoring " + request.eventCategory + " event caused by 9168 event");
                return;
            }
        }
        // Remove 9269 event caused by 9260 event
        if (request.eventCategory == 9260) {
            removeTopEvent(9269);
        }

        // The drop rules above still ran, but the request skips queueing and persistence.
        if (!ensureRequestMode) {
            sendNow(request);
            return;
        }

        requestQueue.add(request);

        if( isRequestCollectorRunning ) return;

        Logger.v("Collecting requests...");
        isRequestCollectorRunning = true;

        // Runs flush after SEND_DELAY on JalvaToExecutor, draining everything queued by then.
        JalvaToExecutor.runAfterTime(SEND_DELAY, new Runnable() {
            @Override
            public void run() {
                Logger.v("Finished collecting. Sending %d requests.", requestQueue.size());
                isRequestCollectorRunning = false;
                flush(requestQueue);
            }
        });
    }

    /**
     * Find and remove a event to send who matches given event category code
     *
     * @param eventCategory is code of event to be removed
     * @return Whether the event is in an event queue
     */
    public boolean remove(int eventCategory) {
        // Only the first match is removed; RequestQueue does not override remove(Object), so the
        // stored copy keeps the request until requestQueue is next saved.
        for (EventRequest eventRequest : requestQueue) {
            if (eventRequest.eventCategory == eventCategory) {
                requestQueue.remove(eventRequest);
                return true;
            }
        }
        return false;
    }

    /**
     * Check to see if the last event equal to specific event.
     *
     * @param eventCategory code of event category to be found
     * @return Whether the event is in an event queue
     */
    public boolean isTopEvent (int eventCategory){
        // The tail is found by walking the whole queue; an empty queue returns false.
        EventRequest theLast = null;
        Iterator<EventRequest> iterator = requestQueue.iterator();
        while (iterator.hasNext()) {
            theLast = iterator.next();
        }
        if (theLast != null && theLast.eventCategory == eventCategory) {
            Logger.d("find " + String.valueOf(eventCategory) + " event on top of Queue");
            return true;
        }
        return false;
    }

    /**
     * Remove the last event if it equals specific event.
     *
     * @param eventCategory code of event category to be removed
     * @return Whether the event has been removed
     */
    public boolean removeTopEvent (int eventCategory){
        EventRequest theLast = null;
        Iterator<EventRequest> iterator = requestQueue.iterator();
        while (iterator.hasNext()) {
            theLast = iterator.next();
        }
        if (theLast != null && theLast.eventCategory == eventCategory) {
            Logger.d("Delete " + String.valueOf(eventCategory) + " event.");
            // As in remove, this removal reaches storage only at the next save of requestQueue.
            requestQueue.remove(theLast);
            return true;
        }
        return false;
    }

    /**
     * poll does not persist, so the queue is saved after each request is handed on.
     */
    private void flush(RequestQueue queue) {
        while( true ) {
            EventRequest eventRequest = queue.poll();
            if (eventRequest == null) return;
            // 60 * 2048 * 1000 is 122,880,000 ms, about 34 hours; a restored request whose delay
            // passed that goes to the secondary endpoint and is not retried here.
            if( eventRequest.retryDelay > 60 * 2048 * 1000) { // ABRequest should make secondary server request.
                eventRequest.makeSecondaryServerRequest().callAsync();
            } else {
                sendNow(eventRequest);
            }
            // Saved after each item, so storage holds only requests not yet handed on.
            queue.saveToOffline();
        }
    }

    private void localFlush(RequestQueue queue) {
        // Draining into a copy first keeps the loop from reading back requests that sendNow
        // re-adds to the same queue while offline. poll does not persist, so the drained queue
        // is saved once it is empty.
        RequestQueue tempQueue = new RequestQueue("copyQueue");
        EventRequest tempRequest;
        while( true ) {
            tempRequest = queue.poll();
            if (tempRequest == null) break;
            tempQueue.add(tempRequest);
        }
        queue.saveToOffline();
        while( true ) {
            tempRequest = tempQueue.poll();
            if (tempRequest == null) return;
            if( tempRequest.retryDelay > 60 * 2048 * 1000) { // ABRequest should make secondary server request.
                tempRequest.makeSecondaryServerRequest().callAsync();
            } else {
                sendNow(tempRequest);
            }
        }
    }

    public void sendNow(final EventRequest request) {
        // While offline nothing is sent; add persists the request in localFailQueue, and the
        // receiver is registered on every such call.
        if( !isNetworkConnected() ) {
            localFailQueue.add(request);
            context.registerReceiver(reconnectReceiver, RECONNECT_INTENT);
            Logger.d("Internet is not connected - pending request. [failQueueLength=%d] move to localRequestQueue", failQueue.size());
            return;
        }
        // Successful responses need nothing more; only failures are routed below.
        request.callAsync(new ABRequest.Callback() {
            @Override
            public void done(ABRequest abRequest, ABResponse response) {
                if( response.isFailed() ) {
                    // Reference comparison with the shared constant; the retry delay is left
                    // unchanged on this path.
                    if(response == ABResponse.ERROR_NO_NETWORK) {
                        localFailQueue.add(request);
                        context.registerReceiver(reconnectReceiver, RECONNECT_INTENT);
                        Logger.d("Internet is unstable - pending request. [localFailQueueLength=%d] move to localRequestQueue", localFailQueue.size());
                    } else if( request.retryDelay > 60 * 2048 * 1000 ) { // ABRequest should make secondary server request.
                        request.makeSecondaryServerRequest().callAsync();
                    } else { // Retry later, doubling the delay each time
                        // Example: delays go 60000, 120000, 240000 ms and so on. After the 12th
                        // failure the delay equals 122,880,000, which is not above the limit, so
                        // the 13th failure doubles it once more and the 14th goes to the secondary
                        // endpoint.
                        request.retryDelay = request.retryDelay == 0 ? 60000 : request.retryDelay * 2;
                        // add persists the request with its new delay, so loadAndSend can restore
                        // it after a restart.
                        failQueue.add(request);

                        JalvaToExecutor.runAfterTime(request.retryDelay, new Runnable() {
                            @Override
                            public void run() {
                                // Only checks that failQueue is non-empty, not that this request
                                // is still in it; a drain by loadAndSend's flush has already
                                // resent it.
                                if(failQueue.isEmpty()) return;
                                Logger.v("Retrying request after %d seconds.", request.retryDelay / 1000);
                                failQueue.remove(request);
                                // remove(Object) does not persist, hence the explicit save.
                                failQueue.saveToOffline();
                                // A further failure re-adds it with double the delay.
                                sendNow(request);
                            }
                        });
                    }
                }
            }
        });
    }

    private boolean isNetworkConnected() {
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A connecting network also counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Stays registered across connectivity broadcasts until one finds the network up, then
     * unregisters itself and drains localFailQueue.
     */
    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected()) {
                EventQueue.this.context.unregisterReceiver(this);
                Logger.i("Internet reconnected!");
                localFlush(localFailQueue);
            }
        }
    };


    /**
     * Only add and remove() rewrite the stored array; poll and remove(Object) do not, which is why
     * callers call saveToOffline after them.
     */
    class RequestQueue extends LinkedBlockingQueue<EventRequest> {
        private String name;

        public RequestQueue(String name) {
            this.name = name;
        }

        public void loadFromOffline() {
            try {
                // The "[]" default makes a first run load nothing; a parse error stops loading but
                // keeps entries already added.
                JSONArray jsonArray = new JSONArray(prefs.getString(name, "[]"));
                for (int i = 0, len = jsonArray.length(); i < len; i++) {
                    add(EventRequest.fromJson(jsonArray.get(i).toString()));
                }
            } catch (Exception e) {
                Logger.e("Failed to load " + name + " from offline.", e);
            }
        }

        @Override
        public boolean add(EventRequest eventRequest) {
            // Every add rewrites the full array, so loading n stored entries writes n times.
            boolean ret = super.add(eventRequest);
            saveToOffline();
            return ret;
        }

        @Override
        public EventRequest remove() {
            EventRequest ret = super.remove();
            saveToOffline();
            return ret;
        }

        /**
         * apply writes asynchronously; on an exception the error is logged and the stored copy
         * stays as it was.
         */
        public void saveToOffline() {
            try {
                JSONArray jsonArray = new JSONArray();
                for (EventRequest eventRequest : this) {
                    jsonArray.put(eventRequest.toJson());
                }
                prefs.edit().putString(name, jsonArray.toString()).apply();
            } catch (Exception e) {
                Logger.d(e.getMessage());
            }
        }
    }
}
