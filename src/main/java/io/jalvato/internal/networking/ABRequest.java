/*
 * Describes one HTTP call as method, URL and JSON body, converts it to and from JSON so it can be
 * stored, and sends it on a JalvaToExecutor task. callAsync stamps the body with a timestamp and a
 * random UUID and hands the request to the shared ABHttpClient. It then posts the callback to the
 * main looper with one of three results: the server response, ERROR_NO_NETWORK for unknown-host or
 * connect failures, or ERROR_SEND for any other exception, a 401 included. The client and the
 * main-thread Handler are static and shared by all requests.
 */
package io.jalvato.internal.networking;

import android.os.Handler;
import android.os.Looper;

import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that represents an api request.
 */
public class ABRequest {
    /**
     * Created on first post and bound to the main looper.
     */
    private static Handler handler;
    private static ABHttpClient httpClient = new ABHttpClient();

    public String method;
    public String url;

    public JSONObject body;

    /**
     * Holds milliseconds; EventQueue doubles it after failed sends and stores it with the request.
     */
    public int retryDelay = 0;

    /**
     * Set by RequestQueue.sendNow on each request it sends.
     */
    public boolean shouldBackoff = false;

    /**
     * Package-private hook that swaps the client for every request, including ones already queued.
     */
    static void setHttpClient(ABHttpClient httpClient) {
        ABRequest.httpClient = httpClient;
    }

    public ABRequest( String method, String url ) {
        this.method = method;
        this.url = url;
        this.body = new JSONObject();
    }

    /**
     * Inverse of toJson. Any missing key throws JSONException.
     */
    public static ABRequest fromJson(String jsonString) throws JSONException {
        // shouldBackoff is not part of the JSON form, so a restored request starts with it false.
        JSONObject jsonObject = new JSONObject(jsonString);
        ABRequest request = new ABRequest(jsonObject.getString("method"), jsonObject.getString("url"));
        request.body = jsonObject.getJSONObject("body");
        request.retryDelay = jsonObject.getInt("retryDelay");
        return request;
    }

    public JSONObject toJson() {
        return new Param()
                .put("method", method)
                .put("url", url)
                .put("body", body)
                .put("retryDelay", retryDelay)
                .toJson();
    }

    /**
     * Fire-and-forget send whose outcome is discarded.
     */
    public void callAsync() {
        callAsync(new Callback() {
            @Override
            public void done(ABRequest request, ABResponse response) {}
        });
    }

    public void callAsync( final Callback callback ) {
        final ABRequest request = this;
        // The send runs as an JalvaToExecutor task. In every outcome the callback is posted back
        // to the main thread.
        JalvaToExecutor.runSerialTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // Writing into body itself means a resend overwrites both keys with fresh
                    // values, and they are kept whenever the request is persisted afterwards.
                    request.body.put("requestTimestamp", System.currentTimeMillis());
                    request.body.put("eventUUID", UUID.randomUUID());

                    Logger.v("Request    => %s %s", request.url, request.body);
                    final ABResponse response = httpClient.call(request);
                    Logger.v("└ Response => HTTP %d, %s", response.status, response.body);

                    // A 401 becomes an exception so the generic catch reports it as ERROR_SEND;
                    // every other status, failures included, reaches the callback unchanged.
                    if( response.status == HttpURLConnection.HTTP_UNAUTHORIZED)
                        throw new Exception("Wrong token. Have you checked the app name and app token?");

                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            callback.done(request, response);
                        }
                    });
                } catch ( UnknownHostException | ConnectException e ) {
                    // no Internet connection
                    Logger.w("Request failed - Internet not connected.");
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            callback.done(request, ABResponse.ERROR_NO_NETWORK);
                        }
                    });
                } catch (Exception e) {
                    // The logged body already contains the added timestamp and UUID.
                    Logger.e("Request failed - " + request.body, e);
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            callback.done(request, ABResponse.ERROR_SEND);
                        }
                    });
                }
            }
        });
    }

    public interface Callback {
        public void done(ABRequest request, ABResponse response);
    }

    /**
     * Posting makes the callback run on the main thread regardless of which thread did the send.
     */
    private void runOnUiThread( Runnable runnable ) {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
