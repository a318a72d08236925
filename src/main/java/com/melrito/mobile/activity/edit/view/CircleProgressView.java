package com.melrito.mobile.activity.edit.view;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The making progress of a screen: a message and a percentage, one per activity.
 */
public class CircleProgressView {
	private static CircleProgressView instance;

	private final Activity activity;
	private final ProgressDialog dialog;

	public static CircleProgressView getInstance(Activity activity) {
		if (instance == null || instance.activity != activity) {
			instance = new CircleProgressView(activity);
		}
		return instance;
	}

	private CircleProgressView(Activity activity) {
		this.activity = activity;
		dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
	}

	public void setValue(int percent) {
		dialog.setProgress(percent);
	}

	public void setMessage(String message) {
		dialog.setMessage(message);
	}

	/** Shows the progress (name: the view it stands for). */
	public void load(String name) {
		dialog.show();
	}

	public void close() {
		dialog.dismiss();
	}
}
