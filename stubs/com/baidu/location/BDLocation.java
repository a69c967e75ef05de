// Stand-in for the Baidu location SDK's BDLocation: a device fix, its position text as the address.
package com.baidu.location;

import android.location.Location;

import device.DevicePosition;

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
        return DevicePosition.addressOf(latitude, longitude);
    }
}
