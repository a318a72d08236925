package com.melrito.mobile.utils.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.melrito.common.structure.control.SnapsTextControl;

import java.util.ArrayList;

/**
 * 글자 컨트롤의 크기 계산 (템플릿 단위, 글자 크기 x scale 로 Paint 측정)
 */
public class CalcViewRectUtil {

	private static final String ELLIPSIS = "...";

	/**
	 * 한 줄에 넣을 글자. 글자 종류(textType)의 최대 폭을 넘으면 잘라서 "..." 를 붙인다.
	 * @param textType 200: 타이틀 아이디, 201: 타이틀 닉네임, 202: 포스트의 이름, 203: 포스트 위치, 204: 지도 위치
	 */
	public static String getEllipticalSingLineString(Context context, String fontFace, String fontSize, String text, float scale, int textType) {
		if (text == null) return "";

		Paint paint = getPaint(fontFace, fontSize, scale);
		int maxWidth = getMaxWidth(textType);
		if (paint.measureText(text) <= maxWidth) return text;

		int end = text.length();
		while (end > 0 && paint.measureText(text.substring(0, end) + ELLIPSIS) > maxWidth) end--;
		return text.substring(0, end) + ELLIPSIS;
	}

	/**
	 * 글자를 width 폭의 줄들로 나눈다 (줄바꿈은 유지, 되도록 띄어쓰기에서 나눔).
	 * @param lineHeight 한 줄의 높이
	 */
	public static MultiLineTextData getTextControlRect(Context context, String fontFace, String fontSize, int width, String text, float scale, int textType, float lineHeight) {
		Paint paint = getPaint(fontFace, fontSize, scale);
		ArrayList<String> lines = new ArrayList<String>();
		for (String paragraph : text.split("\n", -1)) {
			if (paragraph.length() == 0) lines.add("");

			int start = 0;
			while (start < paragraph.length()) {
				int end = start + 1;
				while (end < paragraph.length() && paint.measureText(paragraph, start, end + 1) <= width) end++;
				int next = end;
				if (end < paragraph.length()) {
					int space = paragraph.lastIndexOf(' ', end);
					if (space > start) {
						end = space;
						next = space + 1;
					}
				}
				lines.add(paragraph.substring(start, end));
				start = next;
			}
		}
		return new MultiLineTextData(lines, lineHeight);
	}

	/**
	 * 줄들을 컨트롤의 글자로 넣고 높이를 줄 수에 맞춘다.
	 */
	public static void makeLineText(SnapsTextControl control, ArrayList<String> lineTexts, float textHeight) {
		MultiLineTextData data = new MultiLineTextData(lineTexts, textHeight);
		control.text = data.getLineString();
		control.height = "" + data.getTextTotalHeight(control);
	}

	private static Paint getPaint(String fontFace, String fontSize, float scale) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create(fontFace, Typeface.NORMAL));
		paint.setTextSize(Float.parseFloat(fontSize) * scale);
		return paint;
	}

	/** 템플릿에서 글자 종류별 컨트롤 폭 */
	private static int getMaxWidth(int textType) {
		switch (textType) {
			case 200:
			case 201:
				return 100;
			case 204:
				return 150;
			default:
				return 120;
		}
	}
}
