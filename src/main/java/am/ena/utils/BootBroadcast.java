/*
 * Starts the SyncControl service once the device finishes booting. Connectivity and Wi-Fi state
 * broadcasts are only logged.
 */
package am.ena.utils;

import am.ena.smartmeter.SyncControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class BootBroadcast extends BroadcastReceiver {

    /**
     * Simple class name used as the tag for every AppLog call in this receiver.
     */
    private final String logTag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent arg) {
        // Every received action is logged before it is matched.
        AppLog.error(logTag, "" + arg.getAction());
        String action = arg.getAction();

        if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            // Explicit intent naming the service class, started with the receiver's context.
            Intent i = new Intent(context, SyncControl.class);
            context.startService(i);
        } else if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            AppLog.error(logTag, "network changes");
        } else if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            AppLog.error(logTag, "network changes");
        }
    }
}
