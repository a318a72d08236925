/*
 * Page kinds of an Instagram book with their indexes; THUMB and THUMB_15 share 2, and THUMB_24 and
 * PAGES share 3.
 */
package com.melrito.mobile.activity.book;

public enum InstagramBookPageType {
	COVER(0),
	TITLE(1),
	THUMB(2),
	THUMB_15(2),
	THUMB_24(3),
	PAGES(3),
	END_PAGE(4),
	MAP(5);

	private final int index;

	InstagramBookPageType(int index) {
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}
}
