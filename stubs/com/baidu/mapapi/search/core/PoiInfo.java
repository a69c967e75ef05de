// Stand-in for the Baidu search SDK's PoiInfo: a point of interest (the stand-in finds none).
package com.baidu.mapapi.search.core;

public class PoiInfo {
    public String name;
}
