/*
 * Gathers the images placed in a template's layout controls, tags each with the index of its page,
 * and sorts images by that index.
 */
package com.melrito.mobile.activity.themebook;

import com.melrito.common.data.img.MyPhotoSelectImageData;
import com.melrito.common.structure.SnapsTemplate;
import com.melrito.common.structure.control.SnapsControl;
import com.melrito.common.structure.control.SnapsLayoutControl;

import java.util.ArrayList;
import java.util.Comparator;

public class PhotobookCommonUtils {

	/**
	 * 템플릿의 레이아웃에 들어간 이미지들 (페이지 순). 템플릿이 없으면 null.
	 */
	public static ArrayList<MyPhotoSelectImageData> getImageListFromTemplate(SnapsTemplate template) {
		if (template == null) return null;

		ArrayList<MyPhotoSelectImageData> list = new ArrayList<MyPhotoSelectImageData>();
		// Pages are walked in order, so the list already comes out in pageIDX order, with each
		// page's images in layer order.
		for (int i = 0; i < template.pageList.size(); i++) {
			for (SnapsControl control : template.pageList.get(i).getLayerLayouts()) {
				// Each layer layout is cast to SnapsLayoutControl; layouts without image data are
				// skipped.
				MyPhotoSelectImageData imgData = ((SnapsLayoutControl) control).imgData;
				if (imgData == null) continue;
				// This writes to the image object itself, so every holder of that object sees the
				// new pageIDX.
				imgData.pageIDX = i;
				list.add(imgData);
			}
		}
		return list;
	}

	/** 페이지 순서로 정렬 */
	public static class ImageCompare implements Comparator<MyPhotoSelectImageData> {
		@Override
		public int compare(MyPhotoSelectImageData lhs, MyPhotoSelectImageData rhs) {
			// Sorts by ascending pageIDX; images on the same page compare as 0.
			return lhs.pageIDX < rhs.pageIDX ? -1 : (lhs.pageIDX > rhs.pageIDX ? 1 : 0);
		}
	}
}
