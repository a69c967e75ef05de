// Stand-in for the Baidu search SDK's GeoCoder: reverse lookups answer on the main thread with no POIs.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void reverseGeoCode(ReverseGeoCodeOption option) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult()));
    }

    public void destroy() {
        listener = null;
    }
}
