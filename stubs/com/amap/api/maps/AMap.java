// Stand-in for the AMap SDK's AMap: keeps what it is given; "my location" reports the device position (Android LocationManager).
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.MyLocationStyle;

public class AMap {
    public CameraUpdate camera;
    public MyLocationStyle myLocationStyle;
    public boolean myLocationEnabled;
    private OnMyLocationChangeListener listener;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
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

    AMap(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.listener = listener;
    }

    /** true: GPS, else network: the last known fix, or the next one when there is none yet */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        handler.removeCallbacksAndMessages(null);
        manager.removeUpdates(fix);
        if (!enabled) {
            return;
        }
        Location l = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (l == null) {
            l = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (l != null) {
            final Location last = l;
            handler.post(() -> fix.onLocationChanged(last));
        } else {
            manager.requestSingleUpdate(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, fix, Looper.getMainLooper());
        }
    }
}
