/*
 * Thin debug-logging helpers. A null message is printed as "null" instead of failing, and y logs
 * under its own derived tag.
 */
package errorhandle.logger;

import android.util.Log;

public class Logg {

	private static final String TAG = "snaps";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void y(String msg) {
		Log.d(TAG + "_y", String.valueOf(msg));
	}
}
