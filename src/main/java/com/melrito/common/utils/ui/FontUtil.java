package com.melrito.common.utils.ui;

import android.content.Context;

import com.melrito.common.utils.constant.SnapsAPI;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

public class FontUtil {

	/**
	 * 템플릿이 쓰는 글꼴들을 서버에서 받아 앱 파일 폴더(files/fonts/이름.ttf)에 둔다. 이미 있으면 받지 않는다.
	 */
	public static void downloadFontFiles(Context context, List<String> fonts) {
		if (fonts == null) return;

		File dir = new File(context.getFilesDir(), "fonts");
		dir.mkdirs();
		for (String font : fonts) {
			File file = new File(dir, font + ".ttf");
			if (file.exists()) continue;
			try {
				String fileName = URLEncoder.encode(font + ".ttf", "UTF-8").replace("+", "%20");
				if (!BitmapUtil.saveFileFromUrl(SnapsAPI.GET_API_FONT_FILE(fileName), file.getAbsolutePath())) file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
