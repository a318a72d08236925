/*
 * Runs the first-install flow at most once for the app's stored data. A marker is checked and
 * saved before anything else. Then the install event and the integrators' install hook are
 * registered to run when the referrer provider reaches its TAKEN state. Only after that is the
 * referrer lookup started.
 */
package io.jalvato.statistics;

import android.content.Context;

import io.jalvato.Config;
import io.jalvato.JalvaTo;
import io.jalvato.deviceinfo.InstallReferrerProvider;
import io.jalvato.integration.IntegrationManager;
import io.jalvato.internal.StateOwner;
import io.jalvato.statistics.events.InstallEvent;

/**
 * The first-run install: the install event goes out once the referrer lookup has ended.
 */
public class Installer {
    public static void install(final Context context) {
        // put stores the marker as the string true, so only whether it is present is checked.
        if (Config.getInstance().getString("installStarted", null) != null) return;
        Config.getInstance().put("installStarted", true);
        Config.getInstance().save();
        InstallReferrerProvider provider = InstallReferrerProvider.getInstance(context);
        provider.once(InstallReferrerProvider.State.TAKEN, new StateOwner.Callback() {
            @Override
            public void call() {
                JalvaTo.getTracker().send(new InstallEvent(null));
                IntegrationManager.onInstall(context);
            }
        });
        provider.getInstalledReferrer();
    }
}
