/*
 * Picks the freshest cached fix across enabled providers without requesting new updates, so the
 * result can be old or null. Either fine or coarse permission is enough, and callers must handle
 * null.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * Reads the device's last known location from the platform location providers.
 */
public class LocationHelper {

    private final Context context;

    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * The most recent last-known fix of any enabled provider, or null without location permission
     * or without any fix.
     */
    public Location getLocation() {
        // Returns null only when both permissions are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        try {
            // Only enabled providers are listed. A provider with no cached fix yields null and is
            // skipped.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Compares fix times only: a fix at time 2000 beats one at 1000 whatever their
                // accuracy.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A permission revoked between the check and the read is treated as no location.
            return null;
        }
        return best;
    }
}
