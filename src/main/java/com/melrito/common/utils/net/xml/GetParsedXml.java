package com.melrito.common.utils.net.xml;

import android.util.Xml;

import com.melrito.common.utils.constant.SnapsAPI;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import errorhandle.logger.SnapsInterfaceLogDefaultHandler;

public class GetParsedXml {

	/**
	 * 프로젝트 가격 정보: &lt;price F_PROD_CODE F_SELL_PRICE F_ORG_PRICE/&gt;. 실패하면 null.
	 */
	public static SaveXMLPriceInfo getProductPriceInfo(String projCode, SnapsInterfaceLogDefaultHandler handler) {
		String xml = getXmlString(SnapsAPI.GET_API_PRICE_INFO(projCode), handler);
		if (xml == null) return null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev == XmlPullParser.START_TAG && "price".equals(parser.getName())) {
					SaveXMLPriceInfo info = new SaveXMLPriceInfo();
					info.F_PROD_CODE = parser.getAttributeValue(null, "F_PROD_CODE");
					info.F_SELL_PRICE = parser.getAttributeValue(null, "F_SELL_PRICE");
					info.F_ORG_PRICE = parser.getAttributeValue(null, "F_ORG_PRICE");
					return info;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * url 을 GET 으로 받아 UTF-8 문자열로 반환한다. 실패하면 null.
	 */
	public static String getXmlString(String url, SnapsInterfaceLogDefaultHandler handler) {
		HttpURLConnection conn = null;
		try {
			handler.onSnapsInterfacePreRequest(url);
			conn = (HttpURLConnection) new URL(url).openConnection();
			int code = conn.getResponseCode();
			handler.onSnapsInterfaceResult(code, url);
			if (code != HttpURLConnection.HTTP_OK) return null;

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
