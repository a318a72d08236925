// Stand-in for the Appboy SDK's AppboyUser: keeps what it is given so a run can read it back.
package com.appboy;

import com.appboy.models.outgoing.AttributionData;

import java.util.HashMap;
import java.util.Map;

public class AppboyUser {
    public AttributionData attributionData;
    public final Map<String, String> customAttributes = new HashMap<>();

    public boolean setAttributionData(AttributionData attributionData) {
        this.attributionData = attributionData;
        return true;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        customAttributes.put(key, value);
        return true;
    }
}
