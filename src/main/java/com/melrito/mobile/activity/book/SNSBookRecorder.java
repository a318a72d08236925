package com.melrito.mobile.activity.book;

public class SNSBookRecorder {

	/**
	 * What the book info dialog shows.
	 */
	public static class SNSBookInfo {
		private String thumbUrl, userName, period, pageCount;
		private boolean maxPageEdited;

		public void setThumbUrl(String thumbUrl) {
			this.thumbUrl = thumbUrl;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getPeriod() {
			return period;
		}

		public void setPeriod(String period) {
			this.period = period;
		}

		public String getPageCount() {
			return pageCount;
		}

		public void setPageCount(String pageCount) {
			this.pageCount = pageCount;
		}

		/** Whether posts were left out to keep the book within its page limit. */
		public boolean isMaxPageEdited() {
			return maxPageEdited;
		}

		public void setMaxPageEdited(boolean maxPageEdited) {
			this.maxPageEdited = maxPageEdited;
		}
	}
}
