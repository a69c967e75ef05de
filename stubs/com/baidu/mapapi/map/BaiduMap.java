// Stand-in for the Baidu map SDK's BaiduMap: keeps what it is given.
package com.baidu.mapapi.map;

public class BaiduMap {
    public boolean myLocationEnabled;
    public MyLocationData myLocationData;
    public MapStatusUpdate mapStatus;

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update;
    }
}
