package com.melrito.common.utils.constant;

/**
 * Addresses of the app's own server. DOMAIN() is read at each call from the setting snaps.domain.
 */
public class SnapsAPI {

	static final String REAL_DOMAIN = "https://www.melrito.example";

	public static String DOMAIN() {
		return System.getProperty("snaps.domain", REAL_DOMAIN);
	}

	public static String GET_API_SAVE_XML() {
		return DOMAIN() + "/mobile/getSaveXml.do?prmFormat=xml";
	}

	public static String GET_API_TEMPLATE(String tmplCode) {
		return DOMAIN() + "/mobile/getTemplate.do?prmTmplCode=" + tmplCode;
	}

	public static String GET_API_PRICE_INFO(String projCode) {
		return DOMAIN() + "/mobile/getPriceInfo.do?prmProjCode=" + projCode;
	}

	/** fileName: URL 인코딩된 글꼴 파일 이름 */
	public static String GET_API_FONT_FILE(String fileName) {
		return DOMAIN() + "/Upload/font/" + fileName;
	}

	public static String GET_API_PUSH_RECEIVE() {
		return DOMAIN() + "/mobile/pushReceive.do";
	}
}
