package com.melrito.instagram.model.sns.instagram;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 인스타그램 이미지 (동영상도 같은 모양)
 */
public class ImageData {
	private static final Pattern SIZE_IN_URL = Pattern.compile("/[sp](\\d+)x(\\d+)/");

	public String standardUrl;
	public String lowUrl;
	public String maxImageUrl;
	public int[] maxImageResSize;
	public int[] standardResSize;

	/**
	 * 주소 안의 크기 (예: .../s640x640/...) 를 {가로, 세로} 로 반환. 없으면 null.
	 */
	public static int[] getSizeFromInstagramImageUrl(String url) {
		Matcher m = SIZE_IN_URL.matcher(url);
		if (!m.find()) return null;
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
	}
}
