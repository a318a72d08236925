package com.melrito.common.data.img;

/**
 * 레이아웃에 들어가는 이미지 정보
 */
public class MyPhotoSelectImageData {
	/** 이미지 종류 (1: 지도, 7: SNS 이미지 ...) */
	public int KIND;
	public String PATH = "";
	public String THUMBNAIL_PATH = "";
	public String F_IMG_WIDTH = "";
	public String F_IMG_HEIGHT = "";
	public float cropRatio;
	public int isModify;
	/** 템플릿에서의 페이지 위치 */
	public int pageIDX;
}
