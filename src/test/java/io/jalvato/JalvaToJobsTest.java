/*
 * Drives the Jalvato tracking SDK through its public entry points and checks what reaches the stub
 * server. A test triggers events, then polls the server's request log, where event POSTs go to
 * EVENTS followed by a category number, and reads their JSON bodies back. await advances the main
 * looper while it polls, so timers inside the SDK fire. setUp points the SDK at the server and
 * clears the recorded requests and the deep-link status, so every test counts from zero. drain
 * waits on the SDK's serial thread, so checks that nothing was sent come after pending work has
 * run.
 */
package io.jalvato;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.appboy.AppboyUser;
import com.appboy.Appboy;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.melrito.common.trackers.SnapsJalvaTo;

import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.Attribution;
import io.jalvato.statistics.DeepLinkStatus;
import io.jalvato.statistics.EventQueue;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import testsupport.TestServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JalvaToJobsTest {
    /**
     * Event POSTs go to this prefix followed by the numeric category, e.g. .../mobile-app/9360.
     */
    static final String EVENTS = "/api/v2/apps/snaps/events/mobile-app/";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // base() starts the server only once per JVM; reset then drops the requests that earlier
        // tests left behind.
        TestServer.base();
        TestServer.reset();
        DeepLinkStatus.getInstance().clear();
    }

    /** Bodies of the recorded event POSTs of one category (0: the categories of all, in order). */
    static List<Object> posts(int category) throws Exception {
        List<Object> out = new ArrayList<>();
        for (JSONObject r : TestServer.requests()) {
            String path = r.getString("path");
            if (!path.startsWith(EVENTS) || !r.getString("method").equals("POST")) continue;
            // The rest of the path after the prefix must be all digits, or parseInt throws and the
            // test fails.
            int c = Integer.parseInt(path.substring(EVENTS.length()));
            // Category 0 collects the category of every event POST in arrival order instead of
            // bodies, which lets a test compare the sequence, e.g. [9168, 9260, 9360].
            if (category == 0) out.add(c);
            else if (c == category) out.add(new JSONObject(r.getString("body")));
        }
        return out;
    }

    static JSONObject await(int category, int n) throws Exception {
        // Polls for up to 20 seconds, advancing the main looper between checks, and fails if fewer
        // than n matching posts arrive.
        assertTrue(TestServer.idleUntil(() -> posts(category).size() >= n, 20000));
        // The log is fetched again because it may have grown since the check. n is 1-based, so n =
        // 2 gives the second post.
        return (JSONObject) posts(category).get(n - 1);
    }

    static JSONObject data(int category, int n) throws Exception {
        return await(category, n).getJSONObject("eventData");
    }

    Activity open(String url) {
        // The activity is only created, so everything the tests assert about it happens during
        // onCreate.
        return Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create().get();
    }

    @Test
    public void signUpAndSignInSendGoalsWithUserDeviceAndSession() throws Exception {
        SnapsJalvaTo.singUp("kim@ex.com");
        SnapsJalvaTo.singIn("lee@ex.com");
        // Both goals share category 9360, so the sign-up is the first post and the sign-in the
        // second.
        JSONObject up = await(9360, 1), in = await(9360, 2);
        assertEquals("jalvato.user.signup", up.getJSONObject("eventData").getString("category"));
        assertEquals("kim@ex.com", up.getJSONObject("user").getString("externalUserID"));
        assertEquals("kim@ex.com", up.getJSONObject("user").getString("externalUserEmail"));
        assertEquals("jalvato.user.signin", in.getJSONObject("eventData").getString("category"));
        assertEquals("lee@ex.com", in.getJSONObject("user").getString("externalUserEmail"));
        // 36 characters is the length of a UUID in its dashed text form.
        assertEquals(36, up.getJSONObject("device").getString("deviceUUID").length());
        assertFalse(up.getJSONObject("device").getBoolean("limitAdTracking")); // no ad id: not limited
        assertTrue(up.getJSONObject("session").has("sessionID"));
    }

    @Test
    public void purchaseSendsCurrencyAndTotal() throws Exception {
        SnapsJalvaTo.completed("KRW", 15000);
        JSONObject d = data(9364, 1);
        assertEquals("KRW", d.getString("currency"));
        assertEquals(15000, d.getInt("totalValue"));
        assertFalse(d.getBoolean("inAppPurchased"));
    }

    @Test
    public void bannerClickSendsGoalWithLabel() throws Exception {
        SnapsJalvaTo.onProductBannerClick("PRODUCT_PACKAGE_POLAROID");
        JSONObject d = data(9360, 1);
        assertEquals("SnapsMobileAndroidEvent", d.getString("category"));
        assertEquals("ProductSelectCnt", d.getString("action"));
        assertEquals("PRODUCT_PACKAGE_POLAROID", d.getString("label"));
    }

    @Test
    public void sessionTracking() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager()); // the Play Store's referrer service answers
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 84000000;
        pm.installPackage(store);
        ComponentName referrer = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        pm.addServiceIfNotPresent(referrer);
        pm.addIntentFilterForService(referrer, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to the referrer service returns this stub, whose answer carries utm_source=test
        // as the install referrer.
        shadowOf(app).setComponentNameAndServiceForBindService(referrer, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle getInstallReferrer(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=test");
                return details;
            }
        });
        // Page tracking makes a resumed screen post a 9264 event that names its class.
        JalvaTo.getLifecycleTracker().setPageTrackingEnabled(true);
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy(); // a second first-run screen
        await(9161, 1);                                   // install, after the referrer lookup
        assertEquals(Activity.class.getName(), data(9264, 1).getString("page"));
        // Hiding the UI stamps the background time that the resume below is measured against.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(Config.getInstance().getBackgroundTimestamp() > 0);
        a.pause().resume();                               // back within the lifecycle time
        await(9269, 1);
        await(9166, 1);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        a.pause().stop().destroy();                       // shutdown replaces the pending background
        await(9260, 1);
        assertEquals(1, posts(9269).size());
        assertEquals(1, posts(9161).size());             // one install per install
        assertFalse(Config.getInstance().isFirstTime());

        // A background time a minute old makes the next screen count as a new session rather than
        // a return.
        Config.getInstance().setBackgroundTimestamp(System.currentTimeMillis() - 60000);
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).setup();
        await(9160, 1);                                   // session launch after the timeout
        b.pause().stop().destroy();
        Robolectric.buildActivity(Activity.class).setup(); // back within the confirm time
        // The goal is sent last and awaited as a marker before the shutdown posts are counted. A
        // count of one 9260 means the destroy of b was not reported, because a screen came back in
        // time.
        SnapsJalvaTo.onProductBannerClick("end");
        await(9360, 1);
        assertEquals(1, posts(9260).size());
    }

    /** Waits until the SDK's serial thread has run what was handed to it so far. */
    static void drain() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // Returns only after this marker task has run. On a serial thread that means every task
        // handed over before it has run too.
        JalvaToExecutor.runSerialTask(() -> done.set(true));
        while (!done.get()) Thread.sleep(5);
    }

    @Test
    public void deliveryCollectsEventsAndWaitsForNetwork() throws Exception {
        SnapsJalvaTo.onProductBannerClick("a");
        drain();
        // The clock moves 4900 ms, just short of the point where the batch opened by a goes out,
        // so b joins it and nothing is posted yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        SnapsJalvaTo.onProductBannerClick("b");           // within the window "a" opened
        drain();
        assertEquals(0, posts(9360).size());
        // The last 100 ms closes the window and both events go out. Two drains let work that the
        // first drained task queues run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drain();
        drain();
        assertEquals(2, posts(9360).size());

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // With no active network, the SDK stores c locally instead of posting it.
        shadowOf(cm).setActiveNetworkInfo(null);
        SnapsJalvaTo.onProductBannerClick("c");
        SharedPreferences prefs = app.getSharedPreferences("ab_session", 0);
        assertTrue(TestServer.idleUntil(() -> prefs.getString("localFailQueue", "").contains("\"label\":\"c\""), 20000));
        drain();                                          // the receiver is registered after the request is stored
        assertEquals(2, posts(9360).size());
        int[] checks = {0};                               // connected at the broadcast, then down again
        shadowOf(cm).setActiveNetworkInfo(new NetworkInfo(up) {
            @Override
            public boolean isConnectedOrConnecting() {
                // The answer is true on the first check only, false for the next 49 and true again
                // after that, so the counter shows how often the SDK asked.
                return ++checks[0] == 1 || checks[0] > 50;
            }
        });
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertEquals(2, posts(9360).size());              // parked once more, not drained in a loop
        // Exactly two checks were made: the first saw a connection, the second did not, and c
        // stayed unsent.
        assertEquals(2, checks[0]);
        shadowOf(cm).setActiveNetworkInfo(up);
        new EventQueue(app).loadAndSend();                // the next start sends it and keeps no copy
        // c arrives as the third 9360 post, after a and b.
        assertEquals("c", data(9360, 3).getString("label"));
        assertEquals("[]", prefs.getString("localFailQueue", ""));
    }

    @Test
    public void deepLinksAreReportedAndRouted() throws Exception {
        // {{id}} captures the path segment into an extra of the started intent, here id = 77.
        DeepLink.getRouter().addRoute("/products/{{id}}", Activity.class);
        Activity first = open("snaps://open/products/77?jalvato=1");
        Intent routed = shadowOf(first).getNextStartedActivity();
        assertEquals("77", routed.getStringExtra("id"));
        // The link screen finishes after it hands the link on.
        assertTrue(first.isFinishing());
        assertEquals("snaps://open/products/77?jalvato=1", data(9163, 1).getString("deeplink"));

        // A fresh background time makes the next opens count as returns to the app, which are
        // reported as deep-link launches under 9168.
        Config.getInstance().setBackgroundTimestamp(System.currentTimeMillis());
        // From here only links marked as coming from Jalvato are reported. The finally block
        // resets the static flag, so later tests see the default again.
        DeepLink.trackJalvatoLinkOnly();
        try {
            open("snaps://open/plain");                   // not from Jalvato: not reported
            open("snaps://open/sale?udl=2");
        } finally {
            DeepLinkLaunchEvent.trackJalvatoLinkOnly = false;
        }
        assertEquals("snaps://open/sale?udl=2", data(9168, 1).getString("deeplink"));
        // Exactly one 9168: the plain link was not reported.
        assertEquals(1, posts(9168).size());
    }

    @Test
    public void attributionGoesToAppboyOnce() throws Exception {
        // The query values map onto the Appboy user: channel to network, campaign, ad_group to
        // adGroup, ad_creative to creative, and medium to a custom attribute.
        open("snaps://open/ad?jalvato=1&channel=naver&campaign=spring&ad_group=g1&ad_creative=c1&medium=cpc");
        AppboyUser user = Appboy.getInstance(app).getCurrentUser();
        // Attribution reaches the user asynchronously, so the test polls until the network is set.
        assertTrue(TestServer.idleUntil(() -> user.attributionData != null
                && "naver".equals(user.attributionData.network), 20000));
        assertEquals("spring", user.attributionData.campaign);
        assertEquals("g1", user.attributionData.adGroup);
        assertEquals("c1", user.attributionData.creative);
        assertEquals("cpc", user.customAttributes.get("medium"));
        assertEquals("naver", Config.getInstance().getString("attr:channel", null));

        // The field is cleared so that any second delivery would show up.
        user.attributionData = null;
        Attribution stored = new Attribution();
        stored.load();
        stored.updateFromServer(app);                     // the same result again: not sent
        // Both the serial thread and the main looper are run, so a resend, had one been queued,
        // would have landed before the check.
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(user.attributionData);
    }
}
