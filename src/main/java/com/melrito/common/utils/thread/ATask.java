package com.melrito.common.utils.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task's onPre and onPost on the main thread and its onBG on a worker thread between them.
 */
public class ATask {
	public interface OnTask {
		void onPre();

		void onBG();

		void onPost();
	}

	public static void executeVoid(final OnTask task) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			@Override
			public void run() {
				task.onPre();
				new Thread(new Runnable() {
					@Override
					public void run() {
						task.onBG();
						main.post(new Runnable() {
							@Override
							public void run() {
								task.onPost();
							}
						});
					}
				}).start();
			}
		});
	}
}
