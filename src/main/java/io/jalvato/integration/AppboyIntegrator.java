/*
 * Forwards stored attribution values to the Appboy SDK entirely through reflection, so this code
 * compiles and runs whether or not that SDK is on the classpath. sendAttribution resolves the SDK
 * classes, gets the SDK instance for the context and its current user, and sets an
 * attribution-data object built from four attribution keys. It then sets three more keys as custom
 * user attributes. Any failure along the way is caught and logged, and onInstall does nothing.
 */
package io.jalvato.integration;

import android.content.Context;

import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.Attribution;

import java.lang.reflect.Method;

public class AppboyIntegrator implements Integrator {
    @Override
    public void onInstall(Context context) {
        // Do nothing
    }

    @Override
    public void sendAttribution(Context context, Attribution attr) {
        // Implement integration logic using reflections.
        // In turn, if Appboy SDK not exists in the classpath, then it'll just throw exception.
        try {
            // All three classes are resolved before any call, so a missing SDK fails here with
            // nothing sent.
            Class<?> appboyClass = Class.forName("com.appboy.Appboy")
                    , abUserClass = Class.forName("com.appboy.AppboyUser")
                    , abDataClass = Class.forName("com.appboy.models.outgoing.AttributionData");

            Object appboyInstance = appboyClass.getMethod("getInstance", Context.class)
                    .invoke(null, context);
            Object appboyUser = appboyClass.getMethod("getCurrentUser")
                    .invoke(appboyInstance);
            // Constructor argument order is channel, campaign, ad_group, ad_creative; a key with
            // no stored value is passed as null.
            Object appboyData = abDataClass
                    .getConstructor(String.class, String.class, String.class, String.class)
                    .newInstance(attr.get("channel"), attr.get("campaign"), attr.get("ad_group"), attr.get("ad_creative"));

            abUserClass.getMethod("setAttributionData", abDataClass)
                    .invoke(appboyUser, appboyData);

            // Looked up once and reused for the three custom attributes.
            Method setMethod = abUserClass.getMethod("setCustomUserAttribute", String.class, String.class);
            setMethod.invoke(appboyUser, "content", attr.get("content"));
            setMethod.invoke(appboyUser, "medium", attr.get("medium"));
            setMethod.invoke(appboyUser, "term", attr.get("term"));

            Logger.d("Sent attribution data to Appboy.");
        } catch (Exception e) {
            // Every exception lands here, including errors thrown inside the SDK methods, so this
            // message also appears when the SDK is present but a call fails.
            Logger.e("Appboy SDK not found! Please integrate Appboy SDK to your app first.", e);
        }
    }
}
