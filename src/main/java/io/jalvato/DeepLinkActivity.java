package io.jalvato;

import android.app.Activity;
import android.os.Bundle;

import io.jalvato.deeplink.DeepLink;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;

/**
 * Receives deep links (VIEW intents), reports the launch, routes the link and closes at once.
 */
public class DeepLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeepLink link = DeepLink.fromActivity(this);
        if (link != null) {
            JalvaTo.getTracker().send(new DeepLinkLaunchEvent(link));

            if (DeepLink.getRouter() != null) {
                DeepLink.getRouter().callHandlers(link, this);
            }
        }
        finish();
    }
}
