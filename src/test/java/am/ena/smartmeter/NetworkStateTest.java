/*
 * Tests how the login screen reacts to connectivity. With no active network, the password field
 * stays disabled, first behind a progress dialog and then behind a dialog showing inet_text; it
 * becomes enabled once a connected Wi-Fi network is broadcast. network replaces the active
 * NetworkInfo, sends CONNECTIVITY_ACTION and idles so that registered receivers run.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Network state on the login screen. */
public class NetworkStateTest extends AppTestBase {

    /** The phone's connectivity changes and it tells the apps. */
    private void network(ConnectivityManager cm, NetworkInfo info) {
        // A null NetworkInfo stands for no active network.
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void noNetworkLocksPasswordAndShowsDialogUntilTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before startLoggedOut, so the check made at start-up already finds no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreen splash = startLoggedOut().get();
        EditText password = splash.findViewById(R.id.editPassword);
        assertFalse(password.isEnabled());
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking instanceof ProgressDialog && checking.isShowing());

        // A broadcast with still no network brings up a dialog with the inet_text message, and the
        // password stays locked.
        network(cm, null);
        Dialog noNetwork = ShadowDialog.getLatestDialog();
        assertTrue(noNetwork.isShowing());
        assertEquals(splash.getString(R.string.inet_text),
                ((TextView) noNetwork.findViewById(android.R.id.message)).getText().toString());
        assertFalse(password.isEnabled());

        // A connected Wi-Fi NetworkInfo with available set to true unlocks the password field.
        network(cm, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(password.isEnabled());
    }
}
