/*
 * Turns a received push into what the user sees and reports its receipt to the server. notify
 * builds a status-bar notification whose tap opens the push's target and whose expanded body shows
 * a downloaded picture or the full message. wakePush can light the screen, then hands the push's
 * fields to PushPopupActivity as intent extras. sendPushInterface posts a form body built from two
 * stored settings on a new thread. PushPopupActivity also uses getTargetIntent and loadBitmap, and
 * it reads the same extra keys that wakePush writes.
 */
package com.melrito.mobile.utils.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.melrito.common.utils.constant.SnapsAPI;
import com.melrito.common.utils.pref.Setting;
import com.melrito.common.utils.ui.StringUtil;
import com.melrito.mobile.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import errorhandle.logger.Logg;

/** Shows received pushes (status-bar notification, popup) and reports their receipt. */
public class NotifyUtil {

	/**
	 * Every push uses this one channel id. On Android O and later the channel is created with this
	 * id before each post.
	 */
	static final String CHANNEL_ID = "snaps_push";
	/**
	 * Every push is posted under this one id, so a new push replaces the one still shown instead
	 * of stacking beside it.
	 */
	static final int NOTIFY_ID = 221000;

	/**
	 * Holds the fields of one received push. The setters fill it and notify reads the fields
	 * directly, and any field may stay null.
	 */
	public static class GCMContents {
		String title, msg, target, fullTarget, bigImgPath;

		public void setTitle(String title) { this.title = title; }
		public void setMsg(String msg) { this.msg = msg; }
		public void setTarget(String target) { this.target = target; }
		public void setFullTarget(String fullTarget) { this.fullTarget = fullTarget; }
		public void setBigImgPath(String bigImgPath) { this.bigImgPath = bigImgPath; }
	}

	/** Posts a status-bar notification that opens the push's target; with bigImage, the image at bigImgPath is shown large. */
	public static void notify(Context context, GCMContents contents, boolean bigImage) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O a notification needs a channel. Creating the channel again with the same
		// id does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(contents.title)
				.setContentText(contents.msg)
				.setAutoCancel(true);

		// With no target URL, no content intent is set on the notification.
		Intent open = getTargetIntent(contents.target, contents.fullTarget);
		if (open != null) {
			// FLAG_IMMUTABLE keeps the receiving side from changing the wrapped intent. From
			// Android 12 one of the mutability flags must be given.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}

		// loadBitmap downloads on the calling thread. A skipped or failed download falls back to
		// the big-text style, so the full message still shows when the notification is expanded.
		Bitmap picture = bigImage ? loadBitmap(contents.bigImgPath) : null;
		if (picture != null) {
			builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(contents.msg));
		} else {
			builder.setStyle(new Notification.BigTextStyle().bigText(contents.msg));
		}
		manager.notify(NOTIFY_ID, builder.build());
	}

	/** Wakes the screen (when wakeScreen) and shows the push in PushPopupActivity; imagePath is a path on the app's server. */
	public static void wakePush(Context context, String msg, String title, String imagePath, String targetPath,
								boolean wakeScreen, String imageInclude, String targetFullPath) {
		// The wake lock is released by itself after 10 seconds. ON_AFTER_RELEASE keeps the screen
		// on a little longer after that.
		if (wakeScreen) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "snaps:push");
			wakeLock.acquire(10 * 1000L);
		}
		// NEW_TASK is needed because the context passed in may not be an activity.
		Intent intent = new Intent(context, PushPopupActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// PushPopupActivity reads exactly these extra keys, so a key renamed here must also be
		// renamed there.
		intent.putExtra("title", title);
		intent.putExtra("message", msg);
		intent.putExtra("imgPath", imagePath);
		intent.putExtra("imgInclude", imageInclude);
		intent.putExtra("targetUrl", targetPath);
		intent.putExtra("targetFullUrl", targetFullPath);
		context.startActivity(intent);
	}

	/** Reports to the app's server, off the main thread, that the push stored under brdcstCode/resendNo came in (or was opened). */
	public static void sendPushInterface(Context context, boolean opened) {
		// The values are read and URL-encoded on the calling thread, and only the HTTP call runs
		// on the new thread. For example, the value "A 1" is sent as "A+1". For a null value
		// URLEncoder throws, encode returns the null, and the concatenation writes the text null.
		final String body = "brdcstCode=" + encode(Setting.getString(context, "brdcstCode"))
				+ "&resendNo=" + encode(Setting.getString(context, "resendNo"))
				+ "&opened=" + (opened ? "Y" : "N");
		// A new thread is started for each call. There is no retry, and a failure is only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(SnapsAPI.GET_API_PUSH_RECEIVE()).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					// getResponseCode sends the request and waits for the reply. The code is only
					// logged and is never checked.
					Logg.d("push receipt : " + conn.getResponseCode());
					conn.disconnect();
				} catch (Exception e) {
					Logg.d("push receipt failed : " + e);
				}
			}
		}).start();
	}

	/** A VIEW of the full target URL, else of the target; null when the push has none. */
	static Intent getTargetIntent(String target, String fullTarget) {
		// fullTarget is used whenever it is non-empty. For example, an empty fullTarget and a
		// target of "a" give a VIEW of "a".
		String url = !StringUtil.isEmpty(fullTarget) ? fullTarget : target;
		if (StringUtil.isEmpty(url)) return null;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets both the notification's PendingIntent and the popup's button start this
		// intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/** Downloads an image; null when it cannot be had. */
	static Bitmap loadBitmap(String url) {
		// Any failure is caught and gives null, including a null or malformed URL, an HTTP error
		// or an I/O error. decodeStream also returns null for data it cannot decode.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			Logg.d("push image failed : " + e);
			return null;
		}
	}

	/**
	 * Returns the raw value when encoding throws, and this includes a null input.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
