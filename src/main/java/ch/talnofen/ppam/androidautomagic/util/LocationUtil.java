package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Location helpers of the location editors: the device's last known position, the name of a
 * position and the "latitude,longitude" text that EditTextValidator.readLatLng reads back.
 */
public final class LocationUtil {

    private static final Logger LOGGER = Logger.getLogger(LocationUtil.class.getName());

    private LocationUtil() {
    }

    /**
     * The most recent last known location of all providers. Without any, a location at 0,0 is
     * returned, so a picker still has a starting point.
     */
    public static Location getLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // false also lists disabled providers, so their last fixes are considered too.
        for (String provider : locationManager.getProviders(false)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // Newest by fix time, not by accuracy; a fix from any provider may win.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "No permission for provider " + provider, e);
                }
            }
        }
        // A new Location has latitude, longitude and time 0.
        return newest != null ? newest : new Location(LocationManager.PASSIVE_PROVIDER);
    }

    /**
     * Looks the address of the position up in the background and puts its first line into the
     * field; the field stays as it is when no address is found.
     */
    public static void updateLocationName(final Context context, final EditText nameEditText, final double latitude, final double longitude) {
        new BackgroundTask2<String>() {
            @Override
            public String doInBackground() throws Exception {
                // Geocoder blocks while it looks up, so it runs in the background; at most one
                // result is asked for.
                List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
                // Null or no addresses give null, which onFinished leaves out, so the field keeps
                // its text.
                return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getAddressLine(0);
            }

            @Override
            protected void onFinished() {
                try {
                    // Any exception from getResult is only logged, and the field stays unchanged.
                    String name = getResult();
                    if (name != null) {
                        nameEditText.setText(name);
                    }
                } catch (Exception e) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, "Could not look up the name of " + formatLatLng(latitude, longitude), e);
                    }
                }
            }
        }.start();
    }

    public static String formatLatLng(double latitude, double longitude) {
        // Latitude first and no space after the comma, the form readLatLng reads back.
        return VariableResolver.formatCoordinate(latitude) + "," + VariableResolver.formatCoordinate(longitude);
    }
}
