package com.melrito.common.structure.control;

/**
 * 글자 컨트롤
 */
public class SnapsTextControl extends SnapsControl {
	public String text = "";
	public String emptyText = "";
	public int lineSpcing;
	public TextFormat format = new TextFormat();

	@Override
	public SnapsTextControl copyControl() {
		SnapsTextControl copy = (SnapsTextControl) super.copyControl();
		copy.format = format.copy();
		return copy;
	}

	public static class TextFormat implements Cloneable {
		public String fontFace = "";
		public String fontSize = "";
		public String align = "left";
		public String verticalView = "false";
		public String auraOrderFontSize = "";

		TextFormat copy() {
			try {
				return (TextFormat) clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
