package com.melrito.common.structure.control;

import com.melrito.common.data.img.MyPhotoSelectImageData;

/**
 * 이미지 레이아웃 컨트롤
 */
public class SnapsLayoutControl extends SnapsControl {
	public MyPhotoSelectImageData imgData;
	public String imagePath = "";
	public String thumPath = "";
	public int imageLoadType;
	public String qrCodeUrl = "";
	public String angle = "0";
	public boolean isImageFull;
	public boolean isSnsBookCover;

	/** 가로 / 세로 */
	public float getRatio() {
		return (float) getIntWidth() / getIntHeight();
	}
}
