/*
 * Holds one place for the map: its index, address text, coordinates, how many places overlap it,
 * and whether it is the main one of an overlapping group. The getters and setters do no checks;
 * unset fields stay null, zero or false.
 */
package com.melrito.mobile.mapbox.recoders;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * 지도에 표시할 위치 하나 (주소, 좌표, 겹친 개수)
 */
public class SnapsMapBoxData {
    private int idx;
    private String addressStr;
    private LatLng latLng;
    private int overlapCount;
    /**
     * Has meaning only together with overlapCount; nothing here keeps the two consistent.
     */
    private boolean isMainOfOverlapIcon;

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getAddressStr() {
        return addressStr;
    }

    public void setAddressStr(String addressStr) {
        this.addressStr = addressStr;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public int getOverlapCount() {
        return overlapCount;
    }

    public void setOverlapCount(int overlapCount) {
        this.overlapCount = overlapCount;
    }

    public boolean isMainOfOverlapIcon() {
        return isMainOfOverlapIcon;
    }

    public void setIsMainOfOverlapIcon(boolean isMainOfOverlapIcon) {
        this.isMainOfOverlapIcon = isMainOfOverlapIcon;
    }
}
