// Stand-in for Crashlytics Answers (not served): it keeps the events it is given and logs them.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Answers {

	private static final Answers instance = new Answers();

	public final List<CustomEvent> loggedEvents = new ArrayList<>();

	public static Answers getInstance() {
		return instance;
	}

	public void logCustom(CustomEvent event) {
		loggedEvents.add(event);
		Log.i("Answers", event.toString());
	}
}
