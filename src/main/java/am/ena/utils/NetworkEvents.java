package am.ena.utils;

import am.ena.smartmeter.MyApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Follows connectivity broadcasts and tells the listener the state as NetworkDialog.show numbers
 * it: 5 connected, 6 connecting (checking), 1 no network.
 */
public class NetworkEvents {

    private NetworkListener listener;

    public NetworkEvents() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listener != null) listener.onConnectionStatus(getState());
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            MyApp.getInstance().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            MyApp.getInstance().registerReceiver(receiver, filter);
    }

    public void setListener(NetworkListener l) {
        listener = l;
    }

    public static int getState() {
        NetworkInfo info = ((ConnectivityManager) MyApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnectedOrConnecting()) return 1;
        return info.isConnected() ? 5 : 6;
    }

    /** Connected or connecting. */
    public boolean isNetworkAvailable() {
        return getState() != 1;
    }

    public boolean isConnected() {
        return getState() == 5;
    }

    public interface NetworkListener {
        void onConnectionStatus(int status);
    }
}
