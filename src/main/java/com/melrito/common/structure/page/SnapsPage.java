package com.melrito.common.structure.page;

import com.melrito.common.structure.control.SnapsControl;
import com.melrito.common.structure.control.SnapsLayoutControl;
import com.melrito.common.structure.control.SnapsTextControl;

import java.util.ArrayList;

/**
 * 템플릿 한 페이지: 이미지 레이아웃 층과 글자 컨트롤 층
 */
public class SnapsPage {
	public int index;
	public String width = "0";
	public String height = "0";
	private ArrayList<SnapsControl> layerLayouts = new ArrayList<SnapsControl>();
	private ArrayList<SnapsControl> layerControls = new ArrayList<SnapsControl>();

	public ArrayList<SnapsControl> getLayerLayouts() {
		return layerLayouts;
	}

	public ArrayList<SnapsControl> getLayerControls() {
		return layerControls;
	}

	public ArrayList<SnapsControl> getTextControlList() {
		ArrayList<SnapsControl> list = new ArrayList<SnapsControl>();
		for (SnapsControl control : layerControls) {
			if (control instanceof SnapsTextControl) list.add(control);
		}
		return list;
	}

	public SnapsTextControl getTextControl(String snsproperty) {
		for (SnapsControl control : getTextControlList()) {
			if (snsproperty.equals(control.getSnsproperty())) return (SnapsTextControl) control;
		}
		return null;
	}

	public SnapsTextControl getTextControlByValue(String snsproperty, String regValue) {
		for (SnapsControl control : getTextControlList()) {
			if (snsproperty.equals(control.getSnsproperty()) && regValue.equals(control.regValue)) return (SnapsTextControl) control;
		}
		return null;
	}

	public SnapsControl getLayoutByRegData(String snsproperty, String regValue) {
		for (SnapsControl control : layerLayouts) {
			if (snsproperty.equals(control.getSnsproperty()) && regValue.equals(control.regValue)) return control;
		}
		return null;
	}

	public void addControl(SnapsControl control) {
		if (control instanceof SnapsLayoutControl) layerLayouts.add(control);
		else layerControls.add(control);
	}

	public void removeText(SnapsTextControl control) {
		layerControls.remove(control);
	}

	public SnapsPage copyPage(int index) {
		SnapsPage page = new SnapsPage();
		page.index = index;
		page.width = width;
		page.height = height;
		for (SnapsControl control : layerLayouts) page.layerLayouts.add(control.copyControl());
		for (SnapsControl control : layerControls) page.layerControls.add(control.copyControl());
		return page;
	}

	/** 주문용 글자 크기(auraOrderFontSize)를 글자 크기 x scale 로 맞춘다. */
	public void setTextControlFont(float scale) {
		for (SnapsControl control : getTextControlList()) {
			SnapsTextControl.TextFormat format = ((SnapsTextControl) control).format;
			if (format.fontSize.length() == 0) continue;
			float size = Float.parseFloat(format.fontSize) * scale;
			format.auraOrderFontSize = size == (int) size ? String.valueOf((int) size) : String.valueOf(size);
		}
	}
}
