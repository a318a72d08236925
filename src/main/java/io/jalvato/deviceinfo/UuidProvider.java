/*
 * Supplies the device id and, when available, the advertising id. Both fields stay null until
 * update runs. update needs Config.init to have run first. It reuses or creates the stored id,
 * then looks up the advertising-id client through reflection, so the library is not needed when
 * the app is built.
 */
package io.jalvato.deviceinfo;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import io.jalvato.Config;

import java.util.UUID;

/**
 * The device's id for this app (made once and kept) and, when the app has the advertising-id
 * client, the advertising id.
 */
public class UuidProvider {
    private static final String KEY_UUID = "deviceUUID";

    public String uuid;

    @Nullable
    public AdIdInfo adIdInfo;

    public UuidProvider(Context context) {
    }

    @WorkerThread
    public void update(Context context) {
        Config config = Config.getInstance();
        uuid = config.getString(KEY_UUID, null);
        // On the first call for this app data, a random UUID is stored and saved, so later calls
        // and later runs return the same id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            config.put(KEY_UUID, uuid);
            config.save();
        }

        // Any failure sets adIdInfo to null instead of propagating. This covers a missing class, a
        // missing method, and an exception from the lookup.
        try {
            Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            adIdInfo = new AdIdInfo(
                    (String) info.getClass().getMethod("getId").invoke(info),
                    (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info));
        } catch (Throwable ignore) {
            adIdInfo = null;
        }
    }

    public static class AdIdInfo {
        public final String id;
        public final boolean isLAT;

        AdIdInfo(String id, boolean isLAT) {
            this.id = id;
            this.isLAT = isLAT;
        }
    }
}
