/*
 * Popup screen opened by NotifyUtil.wakePush and filled from the extras that method writes. It can
 * show over the lock screen. The optional image is loaded on a background thread and then posted
 * back to the UI thread. Its button opens the same target a notification tap would, then closes
 * the popup.
 */
package com.melrito.mobile.utils.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrito.common.utils.constant.SnapsAPI;
import com.melrito.mobile.R;

/** The push popup: title, message, the image when imgInclude is "Y", and a button that opens the target. */
public class PushPopupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the popup appear over the lock screen and turn the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.push_popup);

		final Intent intent = getIntent();
		((TextView) findViewById(R.id.push_popup_title)).setText(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.push_popup_msg)).setText(intent.getStringExtra("message"));

		// Calling equalsIgnoreCase on the literal handles a null extra, so a missing imgInclude
		// just skips the image.
		if ("Y".equalsIgnoreCase(intent.getStringExtra("imgInclude"))) {
			final ImageView image = (ImageView) findViewById(R.id.push_popup_image);
			// imgPath is relative, so the server domain is put in front of it. A null path would
			// put the text null into the URL.
			final String url = SnapsAPI.DOMAIN() + intent.getStringExtra("imgPath");
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = NotifyUtil.loadBitmap(url);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The activity may have closed while the download ran. A null bitmap
							// leaves the view untouched.
							if (bitmap == null || isFinishing()) return;
							image.setImageBitmap(bitmap);
							image.setVisibility(View.VISIBLE);
						}
					});
				}
			}).start();
		}

		findViewById(R.id.push_popup_open_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picks the full URL first, then the short one, the same way the notification
				// does. With neither URL, the popup just closes.
				Intent open = NotifyUtil.getTargetIntent(intent.getStringExtra("targetUrl"), intent.getStringExtra("targetFullUrl"));
				if (open != null) startActivity(open);
				finish();
			}
		});
	}
}
