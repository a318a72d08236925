/*
 * Handles both outcomes of a t.b request using the map and weak context reference given to the
 * constructor. On success, the returned entries are merged into the map, and the map is handed to
 * AppsFlyerLib.ˏ as JSON under "deeplinkAttribution" if the context is still reachable. The merged
 * map then goes to AppsFlyerLib.access$5200. On failure, the unmerged map is saved the same way
 * and the message goes to onAttributionFailure, but only when AppsFlyerLib.ˋॱ is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$4 implements t.b {
    private AppsFlyerLib appsFlyerLib;
    private Map attributionData;
    private WeakReference contextReference;

    AppsFlyerLib$4(AppsFlyerLib appsFlyerLib, Map map, WeakReference weakReference) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionData = map;
        this.contextReference = weakReference;
    }

    @Override
    public final void ˎ(Map<String, String> map) {
        // Incoming values overwrite existing entries that have the same key.
        for (String str : map.keySet()) {
            this.attributionData.put(str, map.get(str));
        }
        saveDeeplinkAttribution(this.attributionData);
        AppsFlyerLib.access$5200(this.attributionData);
    }

    @Override
    public final void ॱ(String str) {
        if (AppsFlyerLib.ˋॱ != null) {
            saveDeeplinkAttribution(this.attributionData);
            AppsFlyerLib.ˋॱ.onAttributionFailure(str);
        }
    }

    private void saveDeeplinkAttribution(Map<String, String> map) {
        // If the weak reference has been cleared, nothing is saved.
        if (this.contextReference.get() != null) {
            AppsFlyerLib.ˏ((Context) this.contextReference.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }
}
