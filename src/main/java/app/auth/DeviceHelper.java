package app.auth;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class DeviceHelper {

    private DeviceHelper() {
    }

    /** The last GPS fix, or null when there is none. */
    public static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager == null ? null : locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
}
