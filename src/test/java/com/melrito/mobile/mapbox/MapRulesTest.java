package com.melrito.mobile.mapbox;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melrito.common.structure.control.SnapsLayoutControl;
import com.melrito.mobile.mapbox.custom.MapBoxForInstagramBookByLegacySDK;
import com.melrito.mobile.mapbox.recoders.SnapsMapBoxData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testsupport.TestServer;

import static org.junit.Assert.*;

/** The book map's clustering and zoom rules (MapBoxForInstagramBookByLegacySDK). */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    private Activity activity;
    private final List<SnapsMapBoxData> data = new ArrayList<>();

    @Before
    public void setUp() {
        TestServer.base();
        TestServer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Fits the places (lat, lon pairs) for a w x h layout off the main thread; returns the path asked of the server. */
    private String fit(int w, int h, double... latLon) throws Exception {
        data.clear();
        for (int i = 0; i < latLon.length; i += 2) {
            SnapsMapBoxData d = new SnapsMapBoxData();
            d.setIdx(i / 2);
            d.setLatLng(new LatLng(latLon[i], latLon[i + 1]));
            data.add(d);
        }
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        MapBoxForInstagramBookByLegacySDK mapbox = new MapBoxForInstagramBookByLegacySDK(activity, root);
        SnapsLayoutControl layout = new SnapsLayoutControl();
        layout.width = "" + w;
        layout.height = "" + h;
        String[] file = {null};
        Thread t = new Thread(() -> mapbox.getStaticMapBestBoundaryUrl(data, layout, (path, size) -> file[0] = path));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        t.start();
        assertTrue(TestServer.idleUntil(() -> !t.isAlive(), 30000));
        java.lang.reflect.Field mf = com.mapbox.mapboxsdk.views.MapView.class.getSuperclass() == null ? null : com.melrito.mobile.mapbox.SnapsMapBox.class.getDeclaredField("mMapview");
        mf.setAccessible(true);
        com.mapbox.mapboxsdk.views.MapView mv = (com.mapbox.mapboxsdk.views.MapView) mf.get(mapbox);
        android.graphics.PointF p0 = new android.graphics.PointF(), p1 = new android.graphics.PointF();
        mv.getProjection().toPixels(new LatLng(0, 0), p0);
        mv.getProjection().toPixels(new LatLng(0, 10.5), p1);
        System.out.println("DBG zoom " + mv.getMinZoomLevel() + " " + mv.getMaxZoomLevel() + " " + mv.getZoomLevel() + " " + p0 + " " + p1 + " " + mv.getWidth() + "x" + mv.getHeight() + " " + com.melrito.common.utils.ui.UIUtil.getScreenWidth(activity));
        mv.getController().setZoom(2.0f, new LatLng(0, 40), false);
        System.out.println("DBG2 " + mv.getZoomLevel());
        mv.setZoom(2.0f);
        System.out.println("DBG3 " + mv.getZoomLevel()+ " " + com.mapbox.mapboxsdk.views.util.Projection.toMapPixels(com.mapbox.mapboxsdk.geometry.BoundingBox.fromLatLngs(java.util.Arrays.asList(new LatLng(0,0), new LatLng(0,80))), 22f, new android.graphics.RectF()));
        assertNotNull(file[0]);
        List<JSONObject> r = TestServer.requests();
        return r.get(r.size() - 1).getString("path");
    }

    @Test
    public void markersJoinTheFirstShownMarkerTheyOverlapAndOver99UseTheIconUrl() throws Exception {
        // at zoom 2 on the equator: B is 30 px east of A, C 60 px (overlapping B only), D far away
        double[] places = new double[2 * 102];
        places[3] = 5.3;
        places[5] = 10.6;
        places[7] = 80;
        String path = fit(600, 600, places);

        assertTrue(path, path.matches(".*/url-http%3A%2F%2Fstatic\\.example%2F.*%2FEst4_jj\\.png\\(0\\.0,0\\.0\\),"
                + "pin-l-1\\+000\\(21\\.0,0\\.0\\),pin-l-1\\+000\\(80\\.0,0\\.0\\)/.*"));
        assertTrue(data.get(0).isMainOfOverlapIcon());
        assertEquals(100, data.get(0).getOverlapCount());
        assertFalse(data.get(1).isMainOfOverlapIcon());
        assertTrue(data.get(2).isMainOfOverlapIcon() && data.get(3).isMainOfOverlapIcon());
        assertEquals(1, data.get(2).getOverlapCount());
    }

    @Test
    public void zoomFitsTheOutputSizeWithinLevels3To15() throws Exception {
        assertTrue(fit(300, 600, 37.5, 127).endsWith("/127.0,37.5,15/640x1280.png"));
        assertTrue(fit(600, 300, 0, 0, 0, 80).endsWith("/40.0,0.0,4/1280x640.png"));
        assertTrue(fit(600, 600, 0, -170, 0, 170).endsWith(",3/1280x1280.png"));
    }
}
