package net.fenvero.patronlegacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads the last known position of the device, from GPS first and then the network.
 */
public class LocationHelper {

    private Context context;
    private Location location = null;
    private boolean providerEnabled = false;

    /**
     * The position is read once, here; nothing updates it after construction.
     */
    public LocationHelper(Context pContext) {
        context = pContext;
        LocationManager manager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first. The network is asked only while no position has been read.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        try {
            for (String provider : providers) {
                if (manager.isProviderEnabled(provider)) {
                    // This is set even when the provider has no last fix, so canGetLocation can
                    // still be false.
                    providerEnabled = true;
                    if (location == null) {
                        location = manager.getLastKnownLocation(provider);
                    }
                }
            }
        } catch (SecurityException e) {
            // The location permission is asked for without waiting, so it may not be granted yet.
            location = null;
        }
    }

    /**
     * True when a provider is on and a location could be read.
     */
    public boolean canGetLocation() {
        return providerEnabled && location != null;
    }

    /**
     * With no position this returns 0.0, which is also a real coordinate, so check canGetLocation
     * first.
     */
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }

    /**
     * Offers to open the location settings, since no position could be read.
     */
    public void showSettingsAlert() {
        // The context must be able to show a dialog and start an activity, as an Activity can.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.location);
        builder.setMessage(R.string.locationUnavailable);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
