/*
 * Checks the login against the test SQL server. The first correct password is verified by the
 * server, after which the server address, the full password and two pending tasks are stored on
 * the phone. Once the server is stopped, a wrong password is still refused and the right one still
 * opens MainActivity.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.ena.database.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The login, and the README's "start the app": SplashScreen through the real MyApp against the SQL Server stand-in. */
public class StartAppTest extends StandInTestBase {

    @Test
    public void firstLoginIsCheckedByTheServerLaterOnesByTheStoredSignature() throws Exception {
        ActivityController<SplashScreen> splash = startPointed();
        // A blank password sets an animation on the password field and opens no dialog.
        login(splash.get(), " ");
        assertNotNull(splash.get().findViewById(R.id.editPassword).getAnimation());
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        login(splash.get(), PASSWORD);
        // The server exchange finishes asynchronously, so the test waits until MainActivity has
        // been started.
        await(() -> started(splash.get(), MainActivity.class) != null);
        assertEquals("7110eda4d09e062aa5e4a390b0a572ac0d2c0220", MyApp.settings.getServerAddress());
        assertEquals("FullPass1", MyApp.settings.getPassword()); // the full login, DES-decrypted from the server
        assertEquals(2, MyApp.database.queryInt("SELECT COUNT(*) FROM Tasks WHERE Status = 1"));
        // The server's data must hold a route entry with this IMEI for each task, 1001 and 1002.
        assertTrue(data().contains("route|" + IMEI + "|1|1001") && data().contains("route|" + IMEI + "|1|1002"));
        assertTrue(splash.get().isFinishing());

        stopStandIn();
        SplashScreen later = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // With the server stopped, a wrong password shows the error text and the right one still
        // starts MainActivity, so the check relies on what the first login stored.
        login(later, "0000");
        assertEquals("Գախտնաբառը սխալ է։", errorShown());
        login(later, PASSWORD);
        assertNotNull(started(later, MainActivity.class));
    }
}
