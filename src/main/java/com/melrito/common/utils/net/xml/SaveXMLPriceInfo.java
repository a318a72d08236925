package com.melrito.common.utils.net.xml;

/**
 * 저장된 프로젝트의 가격 정보
 */
public class SaveXMLPriceInfo {
	public String F_PROD_CODE = "";
	public String F_SELL_PRICE = "";
	public String F_ORG_PRICE = "";
}
