package com.melrito.common.structure;

import com.melrito.common.structure.control.SnapsTextControl;
import com.melrito.common.structure.page.SnapsPage;

import java.util.ArrayList;

/**
 * 템플릿 (또는 저장된 프로젝트)
 */
public class SnapsTemplate {
	public Info info = new Info();
	public ArrayList<SnapsPage> pageList = new ArrayList<SnapsPage>();
	/** 템플릿이 쓰는 글꼴 이름 */
	public ArrayList<String> fonts = new ArrayList<String>();
	/** SNS 책 띠지 글자 */
	public SnapsTextControl snsBookStick;

	public void setSNSBookStick(SnapsTextControl stick) {
		this.snsBookStick = stick;
	}

	public static class Info {
		public String F_PAPER_CODE = "";
	}
}
