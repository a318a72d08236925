package com.melrito.common.structure.control;

/**
 * 템플릿 컨트롤 공통 (위치와 크기는 문자열)
 */
public class SnapsControl implements Cloneable {
	public String x = "0";
	public String y = "0";
	public String width = "0";
	public String height = "0";
	public String regValue = "";
	public String snsproperty = "";
	public String formatTitle = "";

	public int getIntX() {
		return toInt(x);
	}

	public int getIntY() {
		return toInt(y);
	}

	public int getIntWidth() {
		return toInt(width);
	}

	public int getIntHeight() {
		return toInt(height);
	}

	public String getSnsproperty() {
		return snsproperty;
	}

	public String getFormat() {
		return formatTitle;
	}

	public SnapsControl copyControl() {
		try {
			return (SnapsControl) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	private static int toInt(String value) {
		return (int) Float.parseFloat(value);
	}
}
