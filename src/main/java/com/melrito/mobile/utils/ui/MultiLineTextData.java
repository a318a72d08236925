package com.melrito.mobile.utils.ui;

import com.melrito.common.structure.control.SnapsTextControl;

import java.util.ArrayList;

/**
 * 글자를 컨트롤 폭에 맞춰 나눈 줄들과 한 줄의 높이
 */
public class MultiLineTextData {
	private ArrayList<String> lineTexts;
	private float textHeight;

	public MultiLineTextData(ArrayList<String> lineTexts, float textHeight) {
		this.lineTexts = lineTexts;
		this.textHeight = textHeight;
	}

	public ArrayList<String> getLineTexts() {
		return lineTexts;
	}

	public void setLineTexts(ArrayList<String> lineTexts) {
		this.lineTexts = lineTexts;
	}

	public float getTextHeight() {
		return textHeight;
	}

	/** 줄들을 줄바꿈으로 이은 글자 */
	public String getLineString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lineTexts.size(); i++) {
			if (i > 0) sb.append('\n');
			sb.append(lineTexts.get(i));
		}
		return sb.toString();
	}

	/** 모든 줄의 높이: 줄 수 x (줄 높이 + 컨트롤의 줄 간격) */
	public int getTextTotalHeight(SnapsTextControl control) {
		return (int) Math.ceil(lineTexts.size() * (textHeight + control.lineSpcing));
	}
}
