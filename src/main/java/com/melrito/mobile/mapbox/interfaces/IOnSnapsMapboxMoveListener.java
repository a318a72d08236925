/*
 * A callback for when a map move finishes.
 */
package com.melrito.mobile.mapbox.interfaces;

public interface IOnSnapsMapboxMoveListener {
    void onMoveFinished();
}
