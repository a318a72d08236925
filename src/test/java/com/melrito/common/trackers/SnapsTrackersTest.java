/*
 * Checks two tracker helpers: that SnapsAnswers.sendCustomEventToAnswer logs to Answers only when
 * neither the snaps.develop nor the snaps.domain system property is set, and that SnapsJalvaTo
 * maps each known product code to its package name and anything else to an empty string.
 */
package com.melrito.common.trackers;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SnapsTrackersTest {

    @Test
    public void customEventGoesOnlyFromReleaseToRealServer() {
        String stub = TestServer.base();
        // Clears the logged events first, so the final count covers only the three sends made
        // here.
        Answers.getInstance().loggedEvents.clear();
        SnapsAnswers.sendCustomEventToAnswer("order", "product", "book");
        System.setProperty("snaps.develop", "true");
        System.clearProperty("snaps.domain");
        try {
            // Runs with snaps.develop set and snaps.domain cleared; the next send runs with
            // neither property set, and only that one is expected in the log.
            SnapsAnswers.sendCustomEventToAnswer("order", "product", "book");
            System.clearProperty("snaps.develop");
            SnapsAnswers.sendCustomEventToAnswer("order", "product", "photo");
        } finally {
            // Puts snaps.domain back to the test server's base even if a send throws, so later
            // tests still point at it.
            System.setProperty("snaps.domain", stub);
        }
        assertEquals(1, Answers.getInstance().loggedEvents.size());
        CustomEvent event = Answers.getInstance().loggedEvents.get(0);
        assertEquals("order", event.name);
        assertEquals("photo", event.attributes.get("product"));
    }

    @Test
    public void productNameLookup() {
        String[] codes = {"00800900150001", "00800900180001", "00800900180002", "00800900170001",
                "00800900170002", "00800900160001", "00800900190001", "00800900190002"};
        String[] names = {"WOOD_BLOCK", "SQUARE_HORIZONTAL", "SQUARE_VERTICAL", "POST_CARD_HORIZONTAL",
                "POST_CARD_VERTICAL", "TTAEBUJI", "POLAROID", "NEW_POLAROID"};
        for (int i = 0; i < codes.length; i++)
            assertEquals("PRODUCT_PACKAGE_" + names[i], SnapsJalvaTo.findProductNameWithProductCode(codes[i]));
        // An unknown code, an empty string and null all map to an empty name.
        for (String none : new String[]{"00800900150002", "", null})
            assertEquals("", SnapsJalvaTo.findProductNameWithProductCode(none));
    }
}
