// Stand-in for the AMap SDK's AMap: keeps what it is given; "my location" reports the device position (Android LocationManager).
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import com.amap.api.maps.model.MyLocationStyle;

import device.DevicePosition;

public class AMap {
    public CameraUpdate camera;
    public MyLocationStyle myLocationStyle;
    public boolean myLocationEnabled;
    private OnMyLocationChangeListener listener;
    private final LocationListener fix = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            if (listener != null) {
                listener.onMyLocationChange(l);
            }
        }
    };

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final DevicePosition position;

    AMap(Context context) {
        position = new DevicePosition(context, fix);
    }

    /**
     * Only keeps the update; the real AMap moves the visible map.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.listener = listener;
    }

    /** true: reports the device position (DevicePosition) to the listener */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        position.cancel();
        if (enabled) {
            position.request();
        }
    }
}
