/*
 * Keeps seven attribution values, loaded from and saved to Config under keys prefixed with
 * "attr:". updateFromServer fetches the attributed touchpoint for this device. If it carries a
 * simplelink, the same seven names are read from that link's query string. Only when at least one
 * value changed are all seven saved and passed to IntegrationManager, and get exposes the values
 * by name.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.net.Uri;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.Constants;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.integration.IntegrationManager;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Attribution {
    private static final String NAMESPACE = "attr:";

    private static final List<String> ATTR_KEYS = Arrays.asList(
          "channel", "campaign", "ad_group", "ad_creative", "content", "medium", "term"
    );

    /**
     * Holds null for keys never stored.
     */
    Map<String, String> attrData = new HashMap<>();

    public void load() {
        Config config = Config.getInstance();
        // Example: "campaign" is read from Config key "attr:campaign", with null when absent.
        for(String key : ATTR_KEYS)
            attrData.put(key, config.getString(NAMESPACE + key, null));
    }

    public void updateFromServer(final Context context) {
        final String url = Constants.getHost() +
                "/api/v2/apps/" + JalvaTo.appId +
                "/events/mobile-app/9163" +
                "/attribution-result?device_uuid=" + DeviceInfo.getInstance().getUUID();

        // The callback runs on the main thread and parses failed responses the same way as
        // successful ones; any parse or lookup failure ends in the catch below.
        new ABRequest("GET", url).callAsync(new ABRequest.Callback() {
            @Override
            public void done(ABRequest request, ABResponse response) {
                try {
                    Logger.d("response body" + response.body);
                    JSONObject touch = new JSONObject(response.body)
                            .getJSONObject("resource")
                            .getJSONObject("attributedTouchpoint");

                    // Without a simplelink nothing is changed or saved.
                    if (touch.has("simplelink")) {
                        Uri uri = Uri.parse(touch.getString("simplelink"));
                        saveOnlyChanged(uri, context);
                    }
                } catch( Throwable ex ) {
                    Logger.wtf("Failed to update attribution data.", ex);
                }
            }
        });
    }

    private void saveOnlyChanged(Uri uri, Context context) {
        String current;
        boolean changed = false;

        for (String key : ATTR_KEYS) {
            current = attrData.get(key);
            String value = uri.getQueryParameter(key);

            // A missing query parameter keeps the old value. Example: stored campaign "a" and link
            // "?campaign=b&foo=x" set campaign to "b", ignore foo, leave the other six unchanged
            // and trigger a save.
            if (value != null && !value.equals(current)) {
                attrData.put(key, value);
                changed = true;
            }
        }

        // Nothing is written or forwarded when the link repeats the stored values.
        if (changed) {
            save();
            IntegrationManager.sendAttribution(this, context);
        }
    }

    private void save() {
        Config config = Config.getInstance();
        for (String key : ATTR_KEYS) {
            config.put(NAMESPACE + key, attrData.get(key));
        }
        config.save();
        Logger.v("Updated attribution info");
    }

    /**
     * Throws IllegalArgumentException for names outside the seven, while a known name may still
     * return null.
     */
    public String get(String key) {
        if (ATTR_KEYS.contains(key)) {
            return attrData.get(key);
        } else {
            throw new IllegalArgumentException("Unknown key : " + key);
        }
    }
}
