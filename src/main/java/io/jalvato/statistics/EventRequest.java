/*
 * ABRequest that also carries an event category and is POSTed either to the event endpoint built
 * from host, app id and category, or to a given URL. Its JSON form adds eventCategory so
 * EventQueue can persist, restore and filter requests by category. makeSecondaryServerRequest
 * wraps one for a fixed fallback endpoint, used once its retry delay grows too large.
 */
package io.jalvato.statistics;

import io.jalvato.JalvaTo;
import io.jalvato.Constants;
import io.jalvato.internal.JsonConvertible;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send Event (e.g. Login) to Jalvato Server.
 */
class EventRequest extends ABRequest implements JsonConvertible {

    /**
     * Read by EventQueue's drop rules; 0 until a constructor or fromJson sets it.
     */
    int eventCategory;

    public EventRequest(int categoryNo, Param param) {
        super("POST"
                , Constants.getHost() +
                "/api/v2/apps/" + JalvaTo.appId + "/events/mobile-app/" + categoryNo);
        // Replaces the empty JSONObject ABRequest created with Param's JSON.
        this.body = param.toJson();
        this.eventCategory = categoryNo;
    }

    public EventRequest(int categoryNo, Param param, String requestUrl) {
        super("POST", requestUrl);
        this.body = param.toJson();
        this.eventCategory = categoryNo;
    }

    /**
     * Used by fromJson, which fills body, category and delay afterwards.
     */
    protected EventRequest(String method, String url) {
        super(method, url);
    }

    /**
     * Used instead of ABRequest.fromJson, which would drop eventCategory and return a plain
     * ABRequest; a missing key throws JSONException, caught by RequestQueue.loadFromOffline.
     */
    public static EventRequest fromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        EventRequest eventRequest = new EventRequest(
                jsonObject.getString("method"),
                jsonObject.getString("url")
        );
        eventRequest.body = jsonObject.getJSONObject("body");
        eventRequest.eventCategory = jsonObject.getInt("eventCategory");
        eventRequest.retryDelay = jsonObject.getInt("retryDelay");
        return eventRequest;
    }

    /**
     * Overrides ABRequest.toJson with the extra key, so saveToOffline stores the category too.
     */
    @Override
    public JSONObject toJson() {
        return new Param()
                .put("method", method)
                .put("url", url)
                .put("body", body)
                .put("eventCategory", eventCategory)
                .put("retryDelay", retryDelay)
                .toJson();
    }

    /**
     * Wraps this request's method, URL and body in a plain ABRequest. The wrapper's retryDelay
     * stays 0, and it is sent once with an empty callback.
     */
    public ABRequest makeSecondaryServerRequest() {
        ABRequest secondaryServerRequest = new ABRequest(
                "POST",
                "https://secondary.events.example/sqs/mobile-events"
        );

        // The original method, URL and body are nested; that body already carries the
        // requestTimestamp and eventUUID from earlier send attempts.
        secondaryServerRequest.body = new Param()
                .put("requestMethod", this.method)
                .put("requestEndpoint", this.url)
                .put("requestBody", this.body)
                .toJson();
        Logger.d("move to secondary Queue");
        return secondaryServerRequest;
    }
}
