/*
 * Feeds push and registration intents straight to GCMIntentService.onHandleIntent and checks what
 * the service shows, stores, sends and logs. push builds one fixed payload whose rcvType picks the
 * outcome: 221001 a notification, 221002 a popup activity, 221005 both, and 221009 neither. The
 * receipt report and the image fetch are seen through TestServer.requests, stored values through
 * Setting, and errors through ShadowLog.
 */
package com.melrito.mobile.kr;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrito.common.utils.constant.Config;
import com.melrito.common.utils.pref.Setting;
import com.melrito.mobile.R;
import com.melrito.mobile.utils.ui.PushPopupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import testsupport.TestServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private Application app;
    private GCMIntentService service;

    @BeforeClass
    public static void server() {
        // Set up once for the class; setUp calls reset before each test.
        TestServer.base();
    }

    @Before
    public void setUp() {
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Built and created through Robolectric, then driven by direct onHandleIntent calls, so
        // each intent is handled within the call.
        service = Robolectric.buildService(GCMIntentService.class).create().get();
    }

    @After
    public void tearDown() {
        // IS_MAKE_RUNNING is set by one test and would otherwise carry into the next.
        Config.setIS_MAKE_RUNNING(false);
    }

    private void push(String rcvType) {
        // Title and message are percent-encoded; the notice test expects them decoded in the
        // notification.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("rcvType", rcvType)
                .putExtra("title", "%B0%F8%C1%F6").putExtra("message", "%BB%F5+%C3%A5")
                .putExtra("imgPath", "/push/img.png").putExtra("imgInclude", "Y")
                .putExtra("targetFullUrl", "snaps://book?id=7").putExtra("brdcstCode", "B1").putExtra("resendNo", "2");
        service.onHandleIntent(i);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the first recorded request with this method and path, or null; the receipt test
     * polls it because the request is not made at once.
     */
    private JSONObject request(String method, String path) throws Exception {
        for (JSONObject r : TestServer.requests())
            if (r.getString("method").equals(method) && r.getString("path").equals(path)) return r;
        return null;
    }

    private String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void noticePushPostsNotificationAndReportsReceipt() throws Exception {
        push("221001");
        Notification n = notifications().get(0);
        assertEquals("공지", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("새 책", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("snaps://book?id=7", open.getDataString());
        // A notice starts no activity; it only posts the notification.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("B1", Setting.getString(app, "brdcstCode"));
        assertTrue(TestServer.idleUntil(() -> request("POST", "/mobile/pushReceive.do") != null, 5000));
        // The receipt carries the broadcast code, the resend number and opened=N.
        assertEquals("brdcstCode=B1&resendNo=2&opened=N", request("POST", "/mobile/pushReceive.do").getString("body"));
        assertNotNull(request("GET", "/push/img.png"));
    }

    @Test
    public void popupPushShowsPopupThatOpensTarget() throws Exception {
        push("221002");
        // A popup posts no notification; it starts PushPopupActivity, whose image loads later and
        // whose open button views the target URL and finishes the popup.
        assertTrue(notifications().isEmpty());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushPopupActivity.class.getName(), started.getComponent().getClassName());
        PushPopupActivity popup = Robolectric.buildActivity(PushPopupActivity.class, started).setup().get();
        assertEquals("공지", ((TextView) popup.findViewById(R.id.push_popup_title)).getText().toString());
        ImageView image = popup.findViewById(R.id.push_popup_image);
        assertTrue(TestServer.idleUntil(() -> image.getDrawable() != null, 5000));
        popup.findViewById(R.id.push_popup_open_btn).performClick();
        assertEquals("snaps://book?id=7", shadowOf(popup).getNextStartedActivity().getDataString());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void bothPushShowsNotificationAndPopup() {
        push("221005");
        assertEquals(1, notifications().size());
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherTypeOrMakingScreenShowsNothingButStores() {
        push("221009");
        // Type 221009 shows nothing, and neither does a notice while the make screen runs;
        // resendNo is still stored as 2.
        Config.setIS_MAKE_RUNNING(true);
        push("221001");
        assertTrue(notifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("2", Setting.getString(app, "resendNo"));
    }

    @Test
    public void receiveOffStoresAndShowsNothing() {
        // With receiving switched off even type 221005 shows nothing, and brdcstCode is expected
        // to stay empty.
        Setting.set(app, "gcm_push_receive", "false");
        push("221005");
        assertTrue(notifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", Setting.getString(app, "brdcstCode"));
    }

    @Test
    public void payloadWithoutTypeIsLogged() {
        // With no rcvType the failure does not escape onHandleIntent; it is logged under
        // SnapsLogger with a NullPointerException.
        service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "m"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("SnapsLogger").get(0);
        assertEquals("GCMIntentService/onMessage", item.msg);
        assertTrue(item.throwable instanceof NullPointerException);
    }

    private void register(String key, String value) {
        // A REGISTRATION intent with one extra: registration_id, error or unregistered.
        service.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(key, value));
    }

    @Test
    public void registrationStoresIdAndUninstallToken() {
        register("registration_id", "REG-123");
        assertEquals("REG-123", Setting.getString(app, "gcm_regid"));
        // The same id goes to the gcm_regid setting and, as afUninstallToken, to the
        // appsflyer-data preferences.
        assertEquals("REG-123", app.getSharedPreferences("appsflyer-data", 0).getString("afUninstallToken", null));
    }

    @Test
    public void registrationErrorsAreOnlyLogged() {
        register("error", "INVALID_SENDER");
        register("error", "SERVICE_NOT_AVAILABLE");
        register("unregistered", "REG-9");
        String log = logs("snaps");
        assertTrue(log.contains("onError. errorId : INVALID_SENDER"));
        assertTrue(log.contains("onRecoverableError. errorId : SERVICE_NOT_AVAILABLE"));
        assertTrue(log.contains("onUnregistered. regId : REG-9"));
        // None of the three error or unregister intents stores a registration id.
        assertEquals("", Setting.getString(app, "gcm_regid"));
    }
}
