/*
 * Logs to the platform log under one tag. Exceptions go out at error level with their stack trace,
 * and tracked class names at debug level.
 */
package errorhandle.logger;

import android.util.Log;

import errorhandle.logger.model.SnapsLoggerClass;

public class SnapsLogger {

	private static final String TAG = "SnapsLogger";

	public static void sendLogException(String where, Exception e) {
		Log.e(TAG, where, e);
	}

	public static void appendClassTrackingLog(SnapsLoggerClass loggerClass) {
		Log.d(TAG, "class : " + loggerClass.getClassName());
	}
}
