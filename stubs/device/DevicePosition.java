// Part of the map SDK stand-ins (Baidu LocationClient, AMap): the phone position from Android's LocationManager, and its text as the address.
package device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class DevicePosition {
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationListener listener;

    public DevicePosition(Context context, LocationListener listener) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /** GPS, else network: the last known fix, or the next one when there is none yet, on the main thread */
    public void request() {
        Location l = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (l == null) {
            l = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (l != null) {
            final Location last = l;
            handler.post(() -> listener.onLocationChanged(last));
        } else {
            manager.requestSingleUpdate(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
        }
    }

    /** The stand-ins' address for a position: no address lookup is at hand, so the position itself */
    public static String addressOf(double latitude, double longitude) {
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        manager.removeUpdates(listener);
    }
}
