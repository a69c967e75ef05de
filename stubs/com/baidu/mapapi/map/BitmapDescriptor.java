// Stand-in for the Baidu map SDK's BitmapDescriptor (a marker image; only its type is used).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
