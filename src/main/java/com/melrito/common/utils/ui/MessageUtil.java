package com.melrito.common.utils.ui;

import android.content.Context;
import android.widget.Toast;

public class MessageUtil {
	public static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
