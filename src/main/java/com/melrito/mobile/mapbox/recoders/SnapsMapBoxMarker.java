/*
 * Pairs a map marker with its coordinates, an index, and a count of the places it stands for.
 */
package com.melrito.mobile.mapbox.recoders;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;

/**
 * 지도에 보여지는 마커 하나와 그 마커에 묶인 위치 개수
 */
public class SnapsMapBoxMarker {
    private Marker marker;
    private LatLng latlng;
    private int idx;
    /**
     * Starts at 1 because a new marker counts its own place; each addCounter call raises it by
     * one.
     */
    private int cnt = 1;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public LatLng getLatlng() {
        return latlng;
    }

    public void setLatlng(LatLng latlng) {
        this.latlng = latlng;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public void addCounter() {
        cnt++;
    }
}
