// Stand-in for the AMap services SDK's GeocodeSearch: reverse lookups answer on the main thread with the position text as the address.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import device.DevicePosition;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    private OnGeocodeSearchListener listener;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Always answers code 1000 and never fails; AMap's real service queries its servers and can
     * fail.
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        final String text = DevicePosition.addressOf(query.point.getLatitude(), query.point.getLongitude());
        new Handler(Looper.getMainLooper()).post(() -> listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(text)), 1000));
    }
}
