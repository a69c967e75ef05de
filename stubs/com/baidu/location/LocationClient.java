// Stand-in for the Baidu location SDK's LocationClient: reports the device position (Android LocationManager) once per start.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final LocationListener fix = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(new BDLocation(l));
            }
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /** GPS, else network: the last known fix, or the next one when there is none yet */
    public void start() {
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

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        manager.removeUpdates(fix);
    }
}
