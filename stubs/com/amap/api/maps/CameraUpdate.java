// Stand-in for the AMap SDK's CameraUpdate: a camera change (here a zoom level).
package com.amap.api.maps;

public class CameraUpdate {
    public final float zoom;

    CameraUpdate(float zoom) {
        this.zoom = zoom;
    }
}
