/*
 * Checks the app's launch. The launcher opens SplashScreen, which asks for permissions through
 * PermissionActivity before any settings exist. After startLoggedOut, the database and the default
 * settings exist and the password field is enabled for login.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Start and permissions. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherAsksForPermissionsThenStartsServicesAndShowsLogin() {
        assertTrue(app instanceof MyApp);
        assertEquals(SplashScreen.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());

        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Permissions are not granted yet, so the settings have not been created.
        assertNull(MyApp.settings);
        assertEquals(PermissionActivity.class.getName(), shadowOf(splash.get())
                .peekNextStartedActivityForResult().intent.getComponent().getClassName());

        splash = startLoggedOut();
        assertNotNull(MyApp.database);
        // The defaults are background sending on, error reports off, and no server address until
        // the first login.
        assertEquals("172.31.0.34", MyApp.settings.getSqlServer());
        assertEquals("demoUser", MyApp.settings.getSqlUser());
        assertTrue(MyApp.settings.getBackground());
        assertFalse(MyApp.settings.getErrorReport());
        assertFalse(MyApp.settings.hasServerAddress());
        assertEquals(IMEI, MyApp.settings.getImei());
        EditText password = splash.get().findViewById(R.id.editPassword);
        assertTrue(password.isEnabled());
    }
}
