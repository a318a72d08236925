package com.melrito.mobile.mapbox;

import android.app.Activity;
import android.widget.RelativeLayout;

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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;
import java.util.List;

import errorhandle.logger.SnapsInterfaceLogDefaultHandler;
import testsupport.TestServer;

import static org.junit.Assert.*;

/** The map page that InstagramBookDrawManager.makePages adds to the book. */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest {
    private Activity activity;
    private final BookMaker maker = BookMaker.getInstance();

    @Before
    public void setUp() throws Exception {
        TestServer.base();
        TestServer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Setting.set(activity, InstagramApp.PREF_ACCESS_TOKEN, "TOKEN");
        maker.setContext(activity);
        maker.init("P", "045021", "", "Summer", "20230601", "20230831", false, false);
        boolean[] done = {false};
        maker.execute(o -> done[0] = true);
        assertTrue(TestServer.idleUntil(() -> done[0] && maker.getUser() != null, 10000));
    }

    /** Posts at the given places (name, lat, lon), or without one for a null name. */
    private void posts(Object... places) {
        List<PostData> list = maker.getPostList();
        list.clear();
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
    }

    /** Makes the book off the main thread, as the book screen does; returns the map page or null. */
    private SnapsPage makeBook() {
        SnapsTemplate t = GetTemplateLoad.getTemplateByXmlPullParser(SnapsAPI.GET_API_TEMPLATE("045021"), false,
                SnapsInterfaceLogDefaultHandler.createDefaultHandler());
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        InstagramBookDrawManager manager = new InstagramBookDrawManager(activity);
        manager.setMapBoxUtil(new MapBoxForInstagramBookByLegacySDK(activity, root));
        Thread thread = new Thread(() -> manager.makePages(t));
        thread.start();
        assertTrue(TestServer.idleUntil(() -> !thread.isAlive(), 60000));
        SnapsPage last = t.pageList.get(t.pageList.size() - 1);
        return last.getLayerLayouts().get(0).snsproperty.equals("map") ? last : null;
    }

    private static String text(SnapsPage page, String sns, String reg) {
        return page.getTextControlByValue(sns, reg).text;
    }

    @Test
    public void bookGetsAMapPageWithClusteredPinsBusiestFirst() throws Exception {
        posts("Jeju", 33.50, 126.53, "Seoul", 37.560, 126.970, "Busan", 35.18, 129.08,
                "Seoul", 37.561, 126.971, "Busan", 35.181, 129.081, "Seoul", 37.562, 126.972);
        SnapsPage page = makeBook();

        assertNotNull(page);
        List<JSONObject> requests = TestServer.requests();
        String path = requests.get(requests.size() - 1).getString("path");
        assertTrue(path, path.matches("/v4/placeholder\\.classic/pin-l-1\\+000\\(126\\.53,33\\.5\\),"
                + "pin-l-3\\+000\\(126\\.97,37\\.56\\),pin-l-2\\+000\\(129\\.08,35\\.18\\)/127\\.8[0-9]*,35\\.53[0-9]*,7/1280x685\\.png"));

        SnapsLayoutControl map = (SnapsLayoutControl) page.getLayerLayouts().get(0);
        File file = new File(map.imagePath);
        assertEquals(new File(activity.getExternalCacheDir(), "snaps/mapbox"), file.getParentFile());
        assertTrue(file.length() > 0);
        assertEquals("1280", map.imgData.F_IMG_WIDTH);

        assertEquals("Seoul", text(page, "location", "1"));
        assertEquals("3", text(page, "locationcounter", "1"));
        assertEquals("Busan", text(page, "location", "2"));
        assertEquals("2", text(page, "locationcounter", "2"));
        assertEquals("Jeju", text(page, "location", "3"));
        assertEquals("1", text(page, "locationcounter", "3"));
    }

    @Test
    public void noMapPageWithoutALocatedPostOrWhenTheImageFails() throws Exception {
        posts(null, 0.0, 0.0);
        assertNull(makeBook());

        posts("Seoul", 37.56, 126.97);
        TestServer.fail("/v4", 500);
        assertNull(makeBook());
        assertTrue(TestServer.requests().get(TestServer.requests().size() - 1).getString("path").startsWith("/v4/"));
    }
}
