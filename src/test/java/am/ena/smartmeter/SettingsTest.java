/*
 * Drives the settings screens, opened from the splash screen's settings icon. The list's first two
 * switches, error reports and background sending, are saved to AppSettings, and the second also
 * starts or stops SyncControl. The third row opens SqlServerActivity. There, the four connection
 * fields show the stored values, save typed ones, and refuse a save with an empty field. Each
 * check reads a new AppSettings so the values are proven stored, not just held in memory.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.ena.utils.AppSettings;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Settings and SQL server settings. */
public class SettingsTest extends AppTestBase {

    /**
     * Server, database, user and password fields, in the same order as the stored and typed arrays
     * of the SQL test.
     */
    private static final int[] FIELDS = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4};

    private ListView settingsList() {
        SplashScreen splash = startLoggedOut().get();
        splash.findViewById(R.id.imageViewSettings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, nextStarted(splash)).setup().get()
                .findViewById(R.id.list_output);
    }

    private static SwitchCompat toggle(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.switch1);
    }

    private static String service(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static SqlServerActivity openSqlSettings(ListView list) {
        // A click on the third row must start SqlServerActivity; the assert checks the started
        // intent before the screen is built from it.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent intent = nextStarted((SettingsActivity) list.getContext());
        assertEquals(SqlServerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SqlServerActivity.class, intent).setup().get();
    }

    @Test
    public void switchesPersistAcrossRestartAndThirdRowOpensSqlSettings() {
        ListView list = settingsList();
        assertEquals(3, list.getChildCount());
        assertFalse(toggle(list, 0).isChecked());
        assertTrue(toggle(list, 1).isChecked());
        // The third row carries no switch of its own, so its switch is invisible.
        assertEquals(View.INVISIBLE, toggle(list, 2).getVisibility());

        toggle(list, 0).performClick();
        toggle(list, 1).performClick();
        // Turning background sending off stops SyncControl.
        assertEquals(SyncControl.class.getName(), service(shadowOf(app).getNextStoppedService()));
        AppSettings restarted = new AppSettings(app);
        // A fresh AppSettings reads the saved values back, which shows both clicks were persisted.
        assertTrue(restarted.getErrorReport());
        assertFalse(restarted.getBackground());

        // Background sending on again: the sending service is started and left running.
        toggle(list, 1).performClick();
        assertEquals(SyncControl.class.getName(), service(shadowOf(app).getNextStartedService()));
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(new AppSettings(app).getBackground());

        openSqlSettings(list);
    }

    @Test
    public void sqlFieldsShowAndSaveTheConnectionAndAnEmptyOneIsRefused() {
        ListView list = settingsList();
        SqlServerActivity sql = openSqlSettings(list);
        // The values the fields show before any save has been made.
        String[] stored = {"172.31.0.34", "Test2", "demoUser", "PASSWORD_PLACEHOLDER"};
        String[] typed = {"10.0.0.5", "Meters", "reader 7", "s3cret"};
        for (int i = 0; i < 4; i++) {
            EditText field = sql.findViewById(FIELDS[i]);
            assertEquals(stored[i], field.getText().toString());
            field.setText(typed[i]);
        }
        // The user typed with a space, "reader 7", is saved as "reader7"; the other three fields
        // keep their text as typed.
        sql.findViewById(R.id.fab).performClick();
        assertTrue(sql.isFinishing());
        AppSettings restarted = new AppSettings(app);
        assertEquals("10.0.0.5", restarted.getSqlServer());
        assertEquals("Meters", restarted.getSqlDatabase());
        assertEquals("reader7", restarted.getSqlUser());
        assertEquals("s3cret", restarted.getSqlPassword());

        sql = openSqlSettings(list);
        ((EditText) sql.findViewById(R.id.editText1)).setText("10.0.0.6");
        ((EditText) sql.findViewById(R.id.editText3)).setText("");
        // With the user field empty, the save is refused with the empty-values toast. The new
        // server address is not saved either, so the earlier values stay.
        sql.findViewById(R.id.fab).performClick();
        assertFalse(sql.isFinishing());
        assertEquals(sql.getString(R.string.empty_values), ShadowToast.getTextOfLatestToast());
        restarted = new AppSettings(app);
        assertEquals("10.0.0.5", restarted.getSqlServer());
        assertEquals("reader7", restarted.getSqlUser());
    }
}
