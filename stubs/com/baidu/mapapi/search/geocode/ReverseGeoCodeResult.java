// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: a position-to-address answer without POIs.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class ReverseGeoCodeResult {
    public List<PoiInfo> getPoiList() {
        return null;
    }
}
