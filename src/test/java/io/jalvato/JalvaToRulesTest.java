/*
 * Checks rules inside the Jalvato SDK that the job tests only touch. These cover how the send
 * queue merges lifecycle events, and how a failing POST is retried with a growing delay and then
 * moved to a secondary queue. They also cover how the deep-link router filters links, calls
 * handlers and picks a route, and when state callbacks fire. The queue and retry tests read the
 * stub server through JalvaToJobsTest's helpers; the router and state tests call the classes
 * directly.
 */
package io.jalvato;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import io.jalvato.deeplink.DeepLink;
import io.jalvato.deeplink.Router;
import io.jalvato.internal.StateOwner;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.AppShutdownEvent;
import io.jalvato.statistics.events.BackgroundEvent;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;
import io.jalvato.statistics.events.ForegroundEvent;
import io.jalvato.statistics.events.GoalEvent;
import io.jalvato.statistics.events.LaunchEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testsupport.TestServer;

import static io.jalvato.JalvaToJobsTest.await;
import static io.jalvato.JalvaToJobsTest.posts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JalvaToRulesTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestServer.base();
        TestServer.reset();
    }

    @Test
    public void queueDropsLaunchesAndBackgroundsThatLaterEventsReplace() throws Exception {
        Tracker tracker = JalvaTo.getTracker();
        Config.getInstance().setBackgroundTimestamp(System.currentTimeMillis());
        tracker.send(new ForegroundEvent());
        tracker.send(new DeepLinkLaunchEvent("snaps://open/x"));   // 9168 removes the 9166 under it
        tracker.send(new LaunchEvent());                            // ignored under a 9168
        tracker.send(new BackgroundEvent());
        tracker.send(new AppShutdownEvent());                       // removes the 9269 under it
        tracker.send(new GoalEvent("end"));
        await(9360, 1);
        // Of six events, only the deep-link launch, the shutdown and the goal are posted, in the
        // order they were sent.
        assertEquals(Arrays.<Object>asList(9168, 9260, 9360), posts(0));
    }

    @Test
    public void failedSendIsRetriedWithDoublingDelayThenGoesToSecondaryServer() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("ab_session", 0);
        // Every POST of category 9360 now answers 500.
        TestServer.fail(JalvaToJobsTest.EVENTS + "9360", 500);
        JalvaTo.getTracker().send(new GoalEvent("once"));
        // After the first failure, the event is kept in failQueue with a first retry delay of
        // 60000 ms.
        assertTrue(TestServer.idleUntil(() -> prefs.getString("failQueue", "").contains("\"retryDelay\":60000"), 20000));
        TestServer.reset();                                         // the first retry gets through
        // Moving the clock by that delay fires the retry, which now succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        await(9360, 1);
        assertEquals("[]", prefs.getString("failQueue", ""));     // and is no longer kept

        TestServer.reset();
        TestServer.fail(JalvaToJobsTest.EVENTS + "9360", 500);
        JalvaTo.getTracker().send(new GoalEvent("retry"));
        // The delays double from 60000 to 245760000 ms in 13 steps, since 60000 × 2^12 =
        // 245760000. Each step waits for the stored delay, then lets it pass.
        for (long delay = 60000; delay <= 245760000; delay *= 2) {
            String kept = "\"retryDelay\":" + delay;
            assertTrue(TestServer.idleUntil(() -> prefs.getString("failQueue", "").contains(kept), 20000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        }
        assertTrue(TestServer.idleUntil(() -> ShadowLog.getLogsForTag("Jalvato").stream()
                .anyMatch(l -> l.msg.equals("move to secondary Queue")), 20000));
        // Counted since the last reset, the total is the first attempt plus one retry after each
        // of the 13 delays.
        assertEquals(14, posts(9360).size());
    }

    @Test
    public void routerFiltersCallsHandlersAndMatchesFirstRoute() {
        Router router = DeepLink.getRouter();
        List<String> calls = new ArrayList<>();
        // The filter returns true for paths under /blocked, and such links run no handler at all,
        // not even the one added for every link, and give false.
        router.filter((c, link) -> link.getUri().getPath().startsWith("/blocked"));
        router.addHandler((c, link) -> calls.add("all"));
        // Matching ignores case and the trailing slash, and the capture comes out lower-cased, so
        // AbC gives id abc. Query values such as ref are copied into extras too.
        router.addRoute("Users/{{Id}}/", Activity.class);
        // This route also fits users/AbC, but the route added first wins.
        router.addRoute("/users/*", (DeepLink.Handler) (c, link) -> calls.add("star"));
        router.addRoute("/items/*/x", (DeepLink.Handler) (c, link) -> calls.add("items"));
        router.setDefaultHandler((DeepLink.Handler) (c, link) -> calls.add("default"));

        assertTrue(router.callHandlers(new DeepLink("snaps://open/users/AbC?ref=mail"), app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("abc", started.getStringExtra("id"));
        assertEquals("mail", started.getStringExtra("ref"));
        assertTrue(started.getBooleanExtra("jalvato", false));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertTrue(router.callHandlers(new DeepLink("snaps://open/items/5/y"), app));
        assertTrue(router.callHandlers(new DeepLink("snaps://open/users/1/2"), app));   // "*" takes the rest
        // No route matches items/5, so the default handler runs, yet the call still gives false.
        assertFalse(router.callHandlers(new DeepLink("snaps://open/items/5"), app));
        assertFalse(router.callHandlers(new DeepLink("snaps://open/blocked/1"), app));
        assertEquals(Arrays.asList("all", "all", "items", "all", "star", "all", "default"), calls);
    }

    enum S { A, B }

    @Test
    public void stateCallbacksRunOnEachChangeOrOnce() {
        StateOwner<S> owner = new StateOwner<>();
        List<String> calls = new ArrayList<>();
        owner.once(S.A, () -> calls.add("once"));
        owner.observe(S.A, () -> calls.add("observe after " + owner.getPreviousState()));
        // Nothing fires here, since no callback waits on B.
        owner.setState(S.B);
        owner.setState(S.A);
        owner.setState(S.B);
        owner.setState(S.A);
        owner.once(S.A, () -> calls.add("now"));
        // On the first change to A, the observer runs before the once callback registered earlier
        // and reads B as the previous state. The once callback does not run again on the second
        // change. A once callback added while already in A runs immediately.
        assertEquals(Arrays.asList("observe after B", "once", "observe after B", "now"), calls);
    }
}
