package com.melrito.common.storybook;

public class StoryData {

	/**
	 * 크기별 이미지 주소와 원본 크기
	 */
	public static class ImageInfo {
		public String large;
		public String medium;
		public String small;
		public String original;
		/** QR 코드로 연결할 주소 */
		public String targetUrl;
		private String originWidth;
		private String originHeight;

		public String getOriginWidth() {
			return originWidth;
		}

		public void setOriginWidth(String originWidth) {
			this.originWidth = originWidth;
		}

		public String getOriginHeight() {
			return originHeight;
		}

		public void setOriginHeight(String originHeight) {
			this.originHeight = originHeight;
		}
	}
}
