// Stand-in for the Baidu location SDK's LocationClient: reports the device position (Android LocationManager) once per start.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import java.util.ArrayList;
import java.util.List;

import device.DevicePosition;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final LocationListener fix = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(new BDLocation(l));
            }
        }
    };
    private final DevicePosition position;

    public LocationClient(Context context) {
        position = new DevicePosition(context, fix);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        position.request();
    }

    public void stop() {
        position.cancel();
    }
}
