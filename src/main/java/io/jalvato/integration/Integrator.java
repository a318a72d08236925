package io.jalvato.integration;

import android.content.Context;

import io.jalvato.statistics.Attribution;

/**
 * Passes SDK results on to another SDK in the app.
 */
public interface Integrator {
    void onInstall(Context context);

    void sendAttribution(Context context, Attribution attr);
}
