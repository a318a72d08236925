/*
 * Handles GCM push callbacks. onMessage first checks the "gcm_push_receive" setting. It then saves
 * the broadcast code and resend number and calls NotifyUtil.sendPushInterface. Finally it decodes
 * the payload and, depending on rcvType, shows a status-bar notification, a wake popup, or both.
 * onRegistered stores the registration id and passes it to SnapsAppsFlyer as the uninstall token;
 * the other callbacks only log.
 */
package com.melrito.mobile.kr;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gcm.GCMBaseIntentService;
import com.melrito.common.trackers.SnapsAppsFlyer;
import com.melrito.common.utils.constant.Config;
import com.melrito.common.utils.constant.SnapsAPI;
import com.melrito.common.utils.pref.Setting;
import com.melrito.common.utils.ui.StringUtil;
import com.melrito.mobile.utils.ui.NotifyUtil;

import errorhandle.logger.Logg;
import errorhandle.logger.SnapsLogger;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public boolean mIsPopUp = false;
	String mMainActivity = "com.melrito.mobile.activity.home.HomeActivity";

	public GCMIntentService() {
		// The no-argument constructor is the one Android uses to instantiate the service, so it
		// must pass SENDER_ID up.
		this(SENDER_ID);
	}

	public GCMIntentService(String senderId) {
		super(senderId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		// Defaults to true, so pushes are handled when no preference is stored; when false the
		// whole message is dropped, Setting writes included.
		boolean pushReceive = Setting.getBoolean(this, "gcm_push_receive", true);

		if(pushReceive) {

			if(intent != null && intent.getExtras() != null) {
				// Written before NotifyUtil.sendPushInterface runs; with no extras the previously
				// stored values stay in place.
				Setting.set(context, "brdcstCode", intent.getStringExtra("brdcstCode"));
				Setting.set(context, "resendNo", intent.getStringExtra("resendNo"));
			}

			NotifyUtil.sendPushInterface(context, false);
			if(intent == null) return;

			try {
				// If the intent has no extras, toString throws NullPointerException and the catch
				// logs it, so nothing is shown.
				String extras = intent.getExtras().toString();
				Logg.d(" set set " + extras);

				String msg = intent.getStringExtra("message");
				String msgTitle = intent.getStringExtra("title");
				String rcvType = intent.getStringExtra("rcvType");
				String imagePath = intent.getStringExtra("imgPath");
				String targetPath = intent.getStringExtra("targetUrl");
				String imageinclude = intent.getStringExtra("imgInclude");
				String targetfullPath = intent.getStringExtra("targetFullUrl");

				// Nothing is shown while Config.IS_MAKE_RUNNING() is true or without a message. A
				// missing rcvType makes equals throw into the catch, and codes other than the
				// three below are ignored.
				if(msg != null && !Config.IS_MAKE_RUNNING()) {
					if(rcvType.equals("221001")) {//푸시 공지 (상단바 푸시만)
						NotifyUtil.GCMContents contents = new NotifyUtil.GCMContents();
						// Title and message arrive URL-encoded in euc-kr. The image path is
						// prefixed with SnapsAPI.DOMAIN() for the notification, while wakePush
						// receives it unprefixed.
						contents.setTitle(StringUtil.getURLDecode(msgTitle, "euc-kr"));
						contents.setMsg(StringUtil.getURLDecode(msg, "euc-kr"));
						contents.setTarget(targetPath);
						contents.setFullTarget(targetfullPath);
						contents.setBigImgPath(SnapsAPI.DOMAIN() + imagePath);
						NotifyUtil.notify(context, contents, true);
					} else if(rcvType.equals("221002")) {//팝업 푸시
						NotifyUtil.wakePush(context, StringUtil.getURLDecode(msg, "euc-kr"), StringUtil.getURLDecode(msgTitle, "euc-kr"), imagePath, targetPath, true, imageinclude, targetfullPath);
					} else if(rcvType.equals("221005")) {//상단바 + 팝업 푸시
						NotifyUtil.GCMContents contents = new NotifyUtil.GCMContents();
						contents.setTitle(StringUtil.getURLDecode(msgTitle, "euc-kr"));
						contents.setMsg(StringUtil.getURLDecode(msg, "euc-kr"));
						contents.setTarget(targetPath);
						contents.setFullTarget(targetfullPath);
						contents.setBigImgPath(SnapsAPI.DOMAIN() + imagePath);
						NotifyUtil.notify(context, contents, true);
						// Runs after notify, so this code shows the status-bar notification first
						// and then the popup.
						NotifyUtil.wakePush(context, StringUtil.getURLDecode(msg, "euc-kr"), StringUtil.getURLDecode(msgTitle, "euc-kr"), imagePath, targetPath, true, imageinclude, targetfullPath);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				SnapsLogger.sendLogException("GCMIntentService/onMessage", e);
			}
		}
	}

	public static String getBase64decode(String msg) {
		// The bytes become a String in the platform default charset.
		byte[] decoded = Base64.decode(msg, Base64.DEFAULT);
		return new String(decoded);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Logg.d( "onError. errorId : " + errorId);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Logg.d( "onRegistered. regId : " + regId);


		// Stored even when regId is null; only the AppsFlyer update below is guarded.
		Setting.set(context, "gcm_regid", regId);

		if( regId != null ) {
			try {
				SnapsAppsFlyer.setUpdateUninstallToken(getApplicationContext(), regId);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Logg.d( "onUnregistered. regId : " + regId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Logg.d( "onRecoverableError. errorId : " + errorId);
		// The retry decision is left to the base class.
		return super.onRecoverableError(context, errorId);
	}
}
