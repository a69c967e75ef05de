// Stand-in for the Baidu location SDK's BDLocation: a device fix, its position text as the address.
package com.baidu.location;

import android.location.Location;

import java.util.Locale;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;

    BDLocation(Location l) {
        latitude = l.getLatitude();
        longitude = l.getLongitude();
        radius = l.getAccuracy();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public String getAddrStr() {
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
    }
}
