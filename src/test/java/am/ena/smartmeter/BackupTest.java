/*
 * Tests backup and restore from the login screen. Three quick taps on the icon arm a long press:
 * the icon's long press copies meter.db into the external files folder, and the logo's long press
 * restores it. The PhoneData shadow makes Environment.getDataDirectory return a test folder.
 * Symbolic links inside that folder point back at the app's data folder, so both path forms the
 * app builds lead to the real database.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import am.ena.utils.AppSettings;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Database backup and restore from the login screen. */
@Config(shadows = BackupTest.PhoneData.class)
public class BackupTest extends AppTestBase {

    /** The phone's data directory (/data on a phone), whose data/<package> is the app's own folder. */
    @Implements(Environment.class)
    public static class PhoneData extends ShadowEnvironment {
        /**
         * Null until the test sets it, which it does before the first long press.
         */
        static File data;

        @Implementation
        protected static File getDataDirectory() {
            return data;
        }
    }

    private static void threeQuickTaps(View icon) {
        // Two seconds of looper time pass before the taps, so the three clicks form a fresh burst
        // rather than joining earlier taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 3; i++)
            icon.performClick();
    }

    @Test
    public void tapsThenLongPressesBackUpAndRestoreTheDatabase() throws Exception {
        SplashScreen splash = startLoggedOut().get();
        File appDir = app.getDataDir();
        PhoneData.data = new File(appDir.getParentFile(), "data");
        // The backup names the app's folder data + "/data/<package>"; the restore joins data to
        // data + "/<package>", which on a phone (data = /data) is the same folder.
        for (String child : new String[]{"data/" + app.getPackageName(), PhoneData.data + "/" + app.getPackageName()}) {
            // Each link points at appDir; Files.createSymbolicLink throws if the link already
            // exists.
            File link = new File(PhoneData.data, child);
            link.getParentFile().mkdirs();
            Files.createSymbolicLink(link.toPath(), appDir.toPath());
        }
        File db = app.getDatabasePath("meter.db");
        File backup = new File(app.getExternalFilesDir(null), "meter.db");
        File shared = new File(Environment.getExternalStorageDirectory(), "meter.db");
        View icon = splash.findViewById(R.id.imageView);
        View logo = splash.findViewById(R.id.imageLogo);

        // A long press without the taps first writes no backup.
        icon.performLongClick();
        assertFalse(backup.exists());
        threeQuickTaps(icon);
        icon.performLongClick();
        // After the taps, the backup is byte for byte the database, and nothing is written to
        // shared storage.
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backup.toPath()));
        assertFalse(shared.exists());

        MyApp.settings.setSqlServer("10.9.9.9");
        // Without the taps, the logo's long press does not restore, so the changed setting
        // survives.
        logo.performLongClick();
        assertEquals("10.9.9.9", new AppSettings(app).getSqlServer());
        threeQuickTaps(icon);
        // After the taps, the restore replaces the database and settings with the backed-up state
        // and removes the backup file.
        logo.performLongClick();
        assertFalse(backup.exists());
        assertEquals("172.31.0.34", new AppSettings(app).getSqlServer());

        // a file that another app left on shared storage is not taken for the backup
        byte[] restored = Files.readAllBytes(db.toPath());
        Files.write(shared.toPath(), new byte[]{1, 2, 3});
        threeQuickTaps(icon);
        logo.performLongClick();
        // With no backup left, the restore ignores the stray shared file and leaves the database
        // bytes as they were.
        assertArrayEquals(restored, Files.readAllBytes(db.toPath()));
    }
}
