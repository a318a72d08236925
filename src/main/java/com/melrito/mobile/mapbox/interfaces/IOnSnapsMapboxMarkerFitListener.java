package com.melrito.mobile.mapbox.interfaces;

import android.graphics.Point;

public interface IOnSnapsMapboxMarkerFitListener {
    /** filePath: 저장된 지도 이미지 경로 (실패 시 null), outputSize: 이미지 크기 */
    void onFinishedFit(String filePath, Point outputSize);
}
