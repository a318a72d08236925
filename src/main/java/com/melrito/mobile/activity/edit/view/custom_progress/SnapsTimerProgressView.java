/*
 * Keeps at most one loading dialog in a static field; showing a new one first dismisses the old
 * one, and destroying it clears the field.
 */
package com.melrito.mobile.activity.edit.view.custom_progress;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A loading dialog with a message; one at a time.
 */
public class SnapsTimerProgressView {
	private static ProgressDialog dialog;

	public static void showProgress(Activity activity, SnapsTimerProgressViewFactory.eTimerProgressType type, String message) {
		// The earlier dialog is dismissed first so the field never loses track of a dialog that is
		// still open.
		destroyProgressView();
		dialog = ProgressDialog.show(activity, null, message);
	}

	public static void destroyProgressView() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
