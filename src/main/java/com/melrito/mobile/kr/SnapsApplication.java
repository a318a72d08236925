package com.melrito.mobile.kr;

import android.app.Application;

import com.melrito.common.trackers.SnapsJalvaTo;

/**
 * The app's start: the attribution SDK is set up before any screen opens.
 */
public class SnapsApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		SnapsJalvaTo.initSDK(this);
	}
}
