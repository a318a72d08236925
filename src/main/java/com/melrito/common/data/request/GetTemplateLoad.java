package com.melrito.common.data.request;

import android.util.Xml;

import com.melrito.common.data.img.MyPhotoSelectImageData;
import com.melrito.common.structure.SnapsTemplate;
import com.melrito.common.structure.control.SnapsControl;
import com.melrito.common.structure.control.SnapsLayoutControl;
import com.melrito.common.structure.control.SnapsTextControl;
import com.melrito.common.structure.page.SnapsPage;
import com.melrito.common.utils.net.xml.GetParsedXml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import errorhandle.logger.SnapsInterfaceLogDefaultHandler;

/**
 * 템플릿(또는 저장된 프로젝트) XML 을 받아 읽는다.
 * &lt;template&gt; &lt;info F_PAPER_CODE/&gt; &lt;font name/&gt;* &lt;page width height&gt; &lt;layout .../&gt; &lt;text ...&gt;글자&lt;/text&gt; &lt;/page&gt;* &lt;/template&gt;
 */
public class GetTemplateLoad {

	/**
	 * @param isSaveXml 저장된 프로젝트이면 레이아웃에 저장된 이미지(imagePath ...)도 읽는다.
	 * @return 받기나 읽기에 실패하면 null
	 */
	public static SnapsTemplate getTemplateByXmlPullParser(String url, boolean isSaveXml, SnapsInterfaceLogDefaultHandler handler) {
		String xml = GetParsedXml.getXmlString(url, handler);
		if (xml == null) return null;

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));

			SnapsTemplate template = new SnapsTemplate();
			SnapsPage page = null;
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev != XmlPullParser.START_TAG) continue;

				String tag = parser.getName();
				if ("info".equals(tag)) {
					template.info.F_PAPER_CODE = attr(parser, "F_PAPER_CODE", "");
				} else if ("font".equals(tag)) {
					template.fonts.add(attr(parser, "name", ""));
				} else if ("page".equals(tag)) {
					page = new SnapsPage();
					page.index = template.pageList.size();
					page.width = attr(parser, "width", "0");
					page.height = attr(parser, "height", "0");
					template.pageList.add(page);
				} else if ("layout".equals(tag)) {
					page.addControl(readLayout(parser, isSaveXml));
				} else if ("text".equals(tag)) {
					page.addControl(readText(parser));
				}
			}
			return template;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void readControl(XmlPullParser parser, SnapsControl control) {
		control.x = attr(parser, "x", "0");
		control.y = attr(parser, "y", "0");
		control.width = attr(parser, "width", "0");
		control.height = attr(parser, "height", "0");
		control.regValue = attr(parser, "regValue", "");
		control.snsproperty = attr(parser, "snsproperty", "");
		control.formatTitle = attr(parser, "format", "");
	}

	private static SnapsLayoutControl readLayout(XmlPullParser parser, boolean isSaveXml) {
		SnapsLayoutControl layout = new SnapsLayoutControl();
		readControl(parser, layout);

		String imagePath = attr(parser, "imagePath", "");
		if (isSaveXml && imagePath.length() > 0) {
			MyPhotoSelectImageData imgData = new MyPhotoSelectImageData();
			imgData.KIND = Integer.parseInt(attr(parser, "imageLoadType", "0"));
			imgData.PATH = imagePath;
			imgData.THUMBNAIL_PATH = attr(parser, "thumPath", imagePath);
			imgData.F_IMG_WIDTH = attr(parser, "imgWidth", "");
			imgData.F_IMG_HEIGHT = attr(parser, "imgHeight", "");
			imgData.cropRatio = layout.getRatio();

			layout.imgData = imgData;
			layout.imagePath = imgData.PATH;
			layout.thumPath = imgData.THUMBNAIL_PATH;
			layout.imageLoadType = imgData.KIND;
			layout.qrCodeUrl = attr(parser, "qrCodeUrl", "");
			layout.angle = attr(parser, "angle", "0");
		}
		return layout;
	}

	private static SnapsTextControl readText(XmlPullParser parser) throws Exception {
		SnapsTextControl text = new SnapsTextControl();
		readControl(parser, text);
		text.emptyText = attr(parser, "emptyText", "");
		text.lineSpcing = Integer.parseInt(attr(parser, "lineSpcing", "0"));
		text.format.fontFace = attr(parser, "fontFace", "");
		text.format.fontSize = attr(parser, "fontSize", "");
		text.format.align = attr(parser, "align", "left");
		text.format.verticalView = attr(parser, "verticalView", "false");
		text.format.auraOrderFontSize = attr(parser, "auraOrderFontSize", text.format.fontSize);
		text.text = parser.nextText();
		return text;
	}

	private static String attr(XmlPullParser parser, String name, String defaultValue) {
		String value = parser.getAttributeValue(null, name);
		return value != null ? value : defaultValue;
	}
}
