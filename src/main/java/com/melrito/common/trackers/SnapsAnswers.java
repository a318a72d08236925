/*
 * Logs one custom event with a single attribute to Crashlytics Answers. Development builds and
 * builds not pointed at the real server return before logging, and any exception from Answers is
 * printed and swallowed so the caller is never interrupted.
 */
package com.melrito.common.trackers;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.melrito.common.utils.constant.Config;

public class SnapsAnswers {

    public static void sendCustomEventToAnswer(String eventName, String type, String value) {

        if (Config.isDevelopVersion() || !Config.isRealServer()) return;

        try {
            Answers.getInstance().logCustom(new CustomEvent(eventName)
                    .putCustomAttribute(type, value));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
