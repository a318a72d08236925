/*
 * Checks the map edit screen under Robolectric by reading the static-map URL its capture button
 * logs. The URL must carry one pin per item on the first overlay, with labels that add up to the
 * screen's own marker count. After the map moves to a new centre and a touch ends, only one marker
 * is left and the URL follows the new centre.
 */
package com.melrito.mobile.mapbox;

import android.view.MotionEvent;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.melrito.mobile.R;
import com.melrito.mobile.mapbox.custom.MapBoxEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** The map edit screen (MapBoxEditActivity). */
@RunWith(RobolectricTestRunner.class)
public class MapEditTest {
    /**
     * Old logs are cleared first, so the last snaps_y entry is the one this click wrote. If the
     * click logs nothing, get throws and the test fails.
     */
    private static String capture(MapBoxEditActivity a) {
        ShadowLog.clear();
        a.findViewById(R.id.mapbox_capture_btn).performClick();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("snaps_y");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void opensClusteredReclustersOnTouchUpAndLogsTheCaptureUrl() throws Exception {
        MapBoxEditActivity a = Robolectric.buildActivity(MapBoxEditActivity.class).setup().get();
        MapView map = a.findViewById(R.id.mapbox_mapview);
        // the screen makes its own random markers: their number is read back
        Field f = MapBoxEditActivity.class.getDeclaredField("m_arrMarkers");
        f.setAccessible(true);
        int all = ((List<?>) f.get(a)).size();

        String url = capture(a);
        // Each pin-l-N label is the size of one cluster, so the labels add up to the marker count;
        // for example, clusters of 3 and 2 give 5.
        Matcher m = Pattern.compile("pin-l-(\\d+)\\+000").matcher(url);
        int pins = 0, sum = 0;
        while (m.find()) {
            pins++;
            sum += Integer.parseInt(m.group(1));
        }
        assertEquals(all, sum);
        assertEquals(map.getItemizedOverlays().get(0).size(), pins);

        map.setCenter(new LatLng(-60, -120));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // only the first marker stays, alone, and the URL is centred on the region now in view
        assertEquals(1, map.getItemizedOverlays().get(0).size());
        url = capture(a);
        // The centre's longitude must read -119.x or -120.x, which is near the -120 set above, and
        // only one pin of count 1 is allowed.
        assertTrue(url, url.matches(".*/v4/placeholder\\.classic/pin-l-1\\+000\\([^)]*\\)/-1(19|20)\\.[0-9]+,-?[0-9.]+,\\d+/1280x978\\.png\\?access_token=.*"));
    }
}
