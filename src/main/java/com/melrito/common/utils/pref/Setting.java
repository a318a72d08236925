package com.melrito.common.utils.pref;

import android.content.Context;
import android.content.SharedPreferences;

/** App settings, kept as strings in one SharedPreferences file. */
public class Setting {

	private static final String PREF_NAME = "snaps_setting";

	private static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void set(Context context, String key, String value) {
		pref(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key) {
		return pref(context).getString(key, "");
	}

	/** A missing setting gives defValue; a stored one is true when it reads "true". */
	public static boolean getBoolean(Context context, String key, boolean defValue) {
		String value = pref(context).getString(key, null);
		return value == null ? defValue : Boolean.parseBoolean(value);
	}
}
