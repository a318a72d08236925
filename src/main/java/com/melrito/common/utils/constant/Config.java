package com.melrito.common.utils.constant;

import android.content.Context;

import java.io.File;

/**
 * App-wide state of the current project. A develop build is one run with the setting
 * snaps.develop=true; the real server is the default SnapsAPI.DOMAIN().
 */
public class Config {

	private static String PROJ_CODE = null;
	private static String PROD_CODE = null;
	private static String PROJ_NAME = null;
	private static String TMPL_CODE = null;
	private static boolean IS_MAKE_RUNNING = false;

	public static boolean isDevelopVersion() {
		return Boolean.parseBoolean(System.getProperty("snaps.develop", "false"));
	}

	public static boolean isRealServer() {
		return SnapsAPI.REAL_DOMAIN.equals(SnapsAPI.DOMAIN());
	}

	public static boolean IS_MAKE_RUNNING() {
		return IS_MAKE_RUNNING;
	}

	public static void setIS_MAKE_RUNNING(boolean running) {
		IS_MAKE_RUNNING = running;
	}

	public static String getPROJ_CODE() {
		return PROJ_CODE;
	}

	public static void setPROJ_CODE(String projCode) {
		PROJ_CODE = projCode;
	}

	public static String getPROD_CODE() {
		return PROD_CODE;
	}

	public static void setPROD_CODE(String prodCode) {
		PROD_CODE = prodCode;
	}

	public static String getPROJ_NAME() {
		return PROJ_NAME;
	}

	public static void setPROJ_NAME(String projName) {
		PROJ_NAME = projName;
	}

	public static String getTMPL_CODE() {
		return TMPL_CODE;
	}

	public static void setTMPL_CODE(String tmplCode) {
		TMPL_CODE = tmplCode;
	}

	/** The external cache folder, or the internal one when no external storage is there. */
	public static String getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) dir = context.getCacheDir();
		return dir.getAbsolutePath();
	}
}
