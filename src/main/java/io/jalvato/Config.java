/*
 * Keeps SDK settings in one private SharedPreferences file. They are reached through a single
 * instance, and getInstance returns null until init has run. Generic values go through put, which
 * only stages them in a shared editor until save applies them. The typed long settings and the
 * session id are written and applied at once through a fresh editor. put stores every value as a
 * string, so such values are read back with getString, and a long key written through put could
 * not be read by getLong.
 */
package io.jalvato;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * SDK settings kept in SharedPreferences. put collects values and save writes them.
 */
public class Config {
    private static final String KEY_LAST_SESSION_DATE = "lastSessionDate";
    private static final String KEY_INSTALL_TIME = "installTime";
    private static final String KEY_SESSION_ID = "sessionID";
    private static final String KEY_BACKGROUND_TIMESTAMP = "backgroundTimestamp";
    private static final String KEY_LAST_APP_INFO_UPDATE_DATE = "lastAppInfoUpdateDate";

    /**
     * Replaced on each init call, and null before the first one.
     */
    private static Config instance;

    private final SharedPreferences prefs;
    /**
     * One editor is kept for the object's whole life, so values staged by any caller of put stay
     * pending until save.
     */
    private final SharedPreferences.Editor editor;

    private Config(Context context) {
        prefs = context.getSharedPreferences("jalvato_config", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    static void init(Context context) {
        instance = new Config(context);
    }

    public static Config getInstance() {
        return instance;
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, Object value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, String.valueOf(value));
        }
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void save() {
        // apply writes to disk asynchronously. Reads through prefs see the new values at once.
        editor.apply();
    }

    /**
     * The first run lasts until the first session has closed.
     */
    public boolean isFirstTime() {
        // getLong returns 0 when no session date is stored, which holds until
        // updateLastSessionDate first runs.
        return prefs.getLong(KEY_LAST_SESSION_DATE, 0) == 0;
    }

    public void updateLastSessionDate() {
        putLong(KEY_LAST_SESSION_DATE, System.currentTimeMillis());
    }

    public long getInstallTime() {
        // The first call stores the current time, and later calls return that same value. So the
        // install time is the moment this method was first called.
        long installTime = prefs.getLong(KEY_INSTALL_TIME, 0);
        if (installTime == 0) {
            installTime = System.currentTimeMillis();
            putLong(KEY_INSTALL_TIME, installTime);
        }
        return installTime;
    }

    public void setSessionID() {
        // Each call stores a new random id, so each call starts a new session identity.
        prefs.edit().putString(KEY_SESSION_ID, UUID.randomUUID().toString()).apply();
    }

    public String getSessionID() {
        return prefs.getString(KEY_SESSION_ID, null);
    }

    public long getBackgroundTimestamp() {
        return prefs.getLong(KEY_BACKGROUND_TIMESTAMP, 0);
    }

    public void setBackgroundTimestamp(long timestamp) {
        putLong(KEY_BACKGROUND_TIMESTAMP, timestamp);
    }

    public long getLastAppInfoUpdateDate() {
        return prefs.getLong(KEY_LAST_APP_INFO_UPDATE_DATE, 0);
    }

    public void setLastAppInfoUpdateDate(long date) {
        putLong(KEY_LAST_APP_INFO_UPDATE_DATE, date);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
