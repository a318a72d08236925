/*
 * Forwards install and attribution results to each integrator in list order. The list is built
 * once when the class loads, cannot be changed, and holds one integrator.
 */
package io.jalvato.integration;

import android.content.Context;

import io.jalvato.statistics.Attribution;

import java.util.Collections;
import java.util.List;

public class IntegrationManager {
    private static final List<Integrator> integrators =
            Collections.<Integrator>singletonList(new AppboyIntegrator());

    public static void onInstall(Context context) {
        for (Integrator integrator : integrators) {
            integrator.onInstall(context);
        }
    }

    public static void sendAttribution(Attribution attribution, Context context) {
        for (Integrator integrator : integrators) {
            integrator.sendAttribution(context, attribution);
        }
    }
}
