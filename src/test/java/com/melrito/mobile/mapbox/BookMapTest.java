/*
 * Checks the map page that InstagramBookDrawManager.makePages adds to a book, and the static-map
 * rules of MapBoxForInstagramBookByLegacySDK: clustering markers, ordering place names by post
 * count, and choosing centre, zoom and image size. Map work runs on a worker thread through
 * offMain while the test polls for its end, and each rule is read back from the path of the last
 * request the test server recorded. place and fit share the data list, so each call replaces the
 * places of the one before.
 */
package com.melrito.mobile.mapbox;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melrito.common.data.request.GetTemplateLoad;
import com.melrito.common.structure.SnapsTemplate;
import com.melrito.common.structure.control.SnapsLayoutControl;
import com.melrito.common.structure.page.SnapsPage;
import com.melrito.common.utils.constant.SnapsAPI;
import com.melrito.common.utils.pref.Setting;
import com.melrito.instagram.model.sns.instagram.*;
import com.melrito.instagram.utils.instagram.InstagramApp;
import com.melrito.instagram.utils.instagram.InstagramApp.BookMaker;
import com.melrito.mobile.activity.book.InstagramBookDrawManager;
import com.melrito.mobile.mapbox.custom.MapBoxForInstagramBookByLegacySDK;
import com.melrito.mobile.mapbox.recoders.SnapsMapBoxData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.*;
import java.util.function.Consumer;

import errorhandle.logger.SnapsInterfaceLogDefaultHandler;
import testsupport.TestServer;

import static org.junit.Assert.*;

/** The book's map page (InstagramBookDrawManager.makePages) and the map's clustering and zoom rules. */
@RunWith(RobolectricTestRunner.class)
public class BookMapTest {
    private Activity activity;
    private final List<SnapsMapBoxData> data = new ArrayList<>();

    @Before
    public void setUp() {
        TestServer.base();
        TestServer.reset();
        // A plain activity to host the map view and supply the external cache directory.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs job off the main thread with a new map in the activity, as the book screen does. */
    private void offMain(Consumer<MapBoxForInstagramBookByLegacySDK> job) throws Exception {
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        MapBoxForInstagramBookByLegacySDK map = new MapBoxForInstagramBookByLegacySDK(activity, root);
        Thread t = new Thread(() -> job.accept(map));
        t.start();
        // Up to 60 s for the worker thread to end; the map itself is made on the test thread
        // before the worker starts.
        assertTrue(TestServer.idleUntil(() -> !t.isAlive(), 60000));
    }

    private static String lastPath() throws Exception {
        List<JSONObject> r = TestServer.requests();
        // Path of the newest recorded request, which is the static-map image call in these tests.
        return r.get(r.size() - 1).getString("path");
    }

    /** Makes the book of posts at places (name, lat, lon; null: none); returns its map page or null. */
    private SnapsPage makeBook(Object... places) throws Exception {
        BookMaker maker = BookMaker.getInstance();
        Setting.set(activity, InstagramApp.PREF_ACCESS_TOKEN, "TOKEN");
        maker.setContext(activity);
        maker.init("P", "045021", "", "Summer", "20230601", "20230831", false, false);
        boolean[] done = {false};
        maker.execute(o -> done[0] = true);
        assertTrue(TestServer.idleUntil(() -> done[0] && maker.getUser() != null, 10000));
        List<PostData> list = maker.getPostList();
        list.clear();
        // Three slots per post: name, lat, lon. A null name leaves the post without a location,
        // but its two numbers must still be there, and the numbers must be Double, e.g. 0.0 rather
        // than 0, or the casts fail.
        for (int i = 0; i < places.length; i += 3) {
            PostData p = new PostData();
            p.image = new ImageData();
            p.createdDate = new Date();
            p.owner = maker.getUser();
            if (places[i] != null) {
                p.location = new LocationData();
                p.location.name = (String) places[i];
                p.location.lat = (Double) places[i + 1];
                p.location.lon = (Double) places[i + 2];
            }
            list.add(p);
        }
        SnapsTemplate t = GetTemplateLoad.getTemplateByXmlPullParser(SnapsAPI.GET_API_TEMPLATE("045021"), false,
                SnapsInterfaceLogDefaultHandler.createDefaultHandler());
        InstagramBookDrawManager manager = new InstagramBookDrawManager(activity);
        offMain(map -> {
            manager.setMapBoxUtil(map);
            manager.makePages(t);
        });
        SnapsPage last = t.pageList.get(t.pageList.size() - 1);
        // When a map page is made, it is the last page and its first layout has snsproperty "map".
        return last.getLayerLayouts().get(0).snsproperty.equals("map") ? last : null;
    }

    @Test
    public void bookGetsAMapPageWithClusteredPinsBusiestFirst() throws Exception {
        SnapsPage page = makeBook("Jeju", 33.50, 126.53, "Seoul", 37.560, 126.970, "Busan", 35.18, 129.08,
                "Seoul", 37.561, 126.971, "Busan", 35.181, 129.081, "Seoul", 37.562, 126.972);

        // Pins follow the order in which each place first appears and are numbered by post count;
        // the centre matches the midpoint of the extremes, e.g. longitude (126.53 + 129.081) / 2 =
        // 127.8055 and latitude (33.5 + 37.562) / 2 = 35.531, at zoom 7.
        assertTrue(lastPath(), lastPath().matches("/v4/placeholder\\.classic/pin-l-1\\+000\\(126\\.53,33\\.5\\),"
                + "pin-l-3\\+000\\(126\\.97,37\\.56\\),pin-l-2\\+000\\(129\\.08,35\\.18\\)/127\\.8[0-9]*,35\\.53[0-9]*,7/1280x685\\.png"));
        SnapsLayoutControl map = (SnapsLayoutControl) page.getLayerLayouts().get(0);
        File file = new File(map.imagePath);
        assertEquals(new File(activity.getExternalCacheDir(), "snaps/mapbox"), file.getParentFile());
        assertTrue(file.length() > 0);
        // The image is saved in the external cache's snaps/mapbox folder, and its crop ratio
        // follows the 1280 × 685 output, about 1.8686.
        assertEquals(1280f / 685, map.imgData.cropRatio, 0.0001f);
        String[] expected = {"Seoul", "3", "Busan", "2", "Jeju", "1"};
        for (int i = 0; i < 6; i += 2) {
            // Names and counts are listed busiest first; i = 0, 2, 4 reads entries 1, 2 and 3.
            assertEquals(expected[i], page.getTextControlByValue("location", "" + (i / 2 + 1)).text);
            assertEquals(expected[i + 1], page.getTextControlByValue("locationcounter", "" + (i / 2 + 1)).text);
        }
    }

    @Test
    public void noMapPageWithoutALocatedPostOrWhenTheImageFails() throws Exception {
        // A post without a location gives no map page, and neither does a located post when the
        // image request fails with 500, though that request is still made.
        assertNull(makeBook(null, 0.0, 0.0));
        TestServer.fail("/v4", 500);
        assertNull(makeBook("Seoul", 37.56, 126.97));
        assertTrue(lastPath().startsWith("/v4/"));
    }

    /** Puts the places (lat, lon pairs, idx 0, 2, 4...) in data; returns a w x h layout. */
    private SnapsLayoutControl place(int w, int h, double... latLon) {
        data.clear();
        for (int i = 0; i < latLon.length; i += 2) {
            SnapsMapBoxData d = new SnapsMapBoxData();
            // idx is the array position i (0, 2, 4...), twice the pair number.
            d.setIdx(i);
            d.setLatLng(new LatLng(latLon[i], latLon[i + 1]));
            data.add(d);
        }
        SnapsLayoutControl layout = new SnapsLayoutControl();
        layout.width = "" + w;
        layout.height = "" + h;
        return layout;
    }

    /** Fits the places (lat, lon pairs) for a w x h layout; returns the path asked of the server. */
    private String fit(int w, int h, double... latLon) throws Exception {
        SnapsLayoutControl layout = place(w, h, latLon);
        // Set by the callback to the saved image path; fit fails if the callback never runs.
        String[] file = {null};
        offMain(map -> map.getStaticMapBestBoundaryUrl(data, layout, (path, size) -> file[0] = path));
        assertNotNull(file[0]);
        return lastPath();
    }

    @Test
    public void markersJoinTheFirstShownMarkerTheyOverlapAndOver99UseTheIconUrl() throws Exception {
        // at zoom 3 (the lowest) on the equator: B is 15 px east of A, C 30 px (overlapping B only), D far away
        double[] places = new double[2 * 102];
        // Index 3 is pair 1's longitude (B at 2.65), 5 is C's at 5.3 and 7 is D's at 80; pair 0
        // and pairs 4 to 101 stay at 0, 0 with A.
        places[3] = 2.65;
        places[5] = 5.3;
        places[7] = 80;
        String path = fit(600, 600, places);

        assertTrue(path, path.matches(".*/url-http%3A%2F%2Fstatic\\.example%2F.*%2FEst4_jj\\.png\\(0\\.0,0\\.0\\),"
                + "pin-l-1\\+000\\(5\\.3,0\\.0\\),pin-l-1\\+000\\(80\\.0,0\\.0\\)/.*"));
        assertTrue(data.get(0).isMainOfOverlapIcon());
        // A gathers itself, B and the 98 pairs on its spot, giving 100, which is over 99, so A is
        // drawn with the icon URL instead of a pin. C overlaps only B, which is not shown, so C
        // keeps its own pin with a count of 1.
        assertEquals(100, data.get(0).getOverlapCount());
        assertFalse(data.get(1).isMainOfOverlapIcon());
        assertTrue(data.get(2).isMainOfOverlapIcon() && data.get(3).isMainOfOverlapIcon());
        assertEquals(1, data.get(2).getOverlapCount());
    }

    @Test
    public void zoomFitsTheOutputSizeWithinLevels3To15() throws Exception {
        // The layout's longer side becomes 1280 and the other follows in proportion, e.g. 300 ×
        // 600 gives 640 × 1280; one place takes the top zoom 15, two places 80° apart take zoom 4
        // around 40° east, and a 340° spread takes the bottom zoom 3.
        assertTrue(fit(300, 600, 37.5, 127).endsWith("/127.0,37.5,15/640x1280.png"));
        assertTrue(fit(600, 300, 0, 0, 0, 80).endsWith("/40.0,0.0,4/1280x640.png"));
        assertTrue(fit(600, 600, 0, -170, 0, 170).endsWith(",3/1280x1280.png"));

        SnapsLayoutControl wide = place(600, 300, 0, 0, 0, 80);
        // Copied because place clears and refills the shared data list.
        List<SnapsMapBoxData> first = new ArrayList<>(data);
        SnapsLayoutControl tall = place(300, 600, 37.5, 127);
        offMain(map -> {                                  // a second fit on the same map: its own places and size
            map.getStaticMapBestBoundaryUrl(first, wide, (path, size) -> { });
            map.getStaticMapBestBoundaryUrl(data, tall, (path, size) -> { });
        });
        assertTrue(lastPath(), lastPath().endsWith("/127.0,37.5,15/640x1280.png"));
    }
}
