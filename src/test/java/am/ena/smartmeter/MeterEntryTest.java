/*
 * Tests reading entry in MeterActivity. Readings and photos are saved by the fab into Action,
 * Indications and Pics, and the result handed back moves the task to the done page. Other tests
 * cover the digit limits of the input fields, photos-only tasks, and new-subscriber tasks that are
 * dropped or kept. openMeter, row, shoot and sound come from RowPhotoTest; field, type and
 * handBack are defined here. Tests run under Robolectric's native graphics mode.
 */
package am.ena.smartmeter;

import static am.ena.smartmeter.RowPhotoTest.openMeter;
import static am.ena.smartmeter.RowPhotoTest.row;
import static am.ena.smartmeter.RowPhotoTest.shoot;
import static am.ena.smartmeter.RowPhotoTest.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.ena.model.MeterAdapter;
import am.ena.utils.Crypto;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Enter readings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeterEntryTest extends MainTestBase {

    static EditText field(MeterActivity meter, int position) {
        return row(meter, position).findViewById(R.id.editText);
    }

    /** Types into the row's field and moves on, as the reader does. */
    static void type(MeterActivity meter, int position, String text) {
        EditText field = field(meter, position);
        // Focus enters the row and then moves to editComment after setText, so any handling on
        // focus loss runs as it does when a reader leaves the field.
        field.requestFocus();
        field.setText(text);
        meter.findViewById(R.id.editComment).requestFocus();
    }

    /** Hands MeterActivity's result back to the main screen. */
    static void handBack(MainActivity main, Intent request, MeterActivity meter) {
        // The code and intent are read after the fab click, so they are what MeterActivity set
        // before finishing.
        ShadowActivity shadowMeter = shadowOf(meter);
        shadowOf(main).receiveResult(request, shadowMeter.getResultCode(), shadowMeter.getResultIntent());
    }

    @Test
    public void readingsAndPhotosAreSavedAndTheTaskIsDone() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        // readCount 2 gives two reading rows; both must be filled before a save.
        int id = addTask("0123456789", "H100", 2, 1);
        sound();
        MainActivity main = logIn(splash).get();
        MeterActivity meter = openMeter(main, "H100", 2).get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        View fab = meter.findViewById(R.id.fab);

        type(meter, 0, "12345.6");
        shoot(meter, 0, Color.RED);
        // Only row 0 is filled, so the save is refused with the empty_values toast, the screen
        // stays open and no Action row is written.
        fab.performClick();
        assertEquals(app.getString(R.string.empty_values), ShadowToast.getTextOfLatestToast());
        assertFalse(meter.isFinishing());
        assertEquals(0, MyApp.database.queryInt("SELECT COUNT(*) FROM Action"));

        type(meter, 1, "89");
        shoot(meter, 1, Color.BLUE);
        ((EditText) meter.findViewById(R.id.editComment)).setText("gate locked");
        fab.performClick();

        // With both rows, their photos and a comment, the save finishes the screen and writes one
        // Action row.
        assertTrue(meter.isFinishing());
        Map<String, String> action = MyApp.database.queryToMap("SELECT * FROM Action");
        assertEquals(String.valueOf(id), action.get("OwnerID"));
        assertEquals("2", action.get("ActionType"));
        assertEquals("1", action.get("TaskType"));
        assertEquals("1", action.get("RetryNumber"));
        assertEquals("gate locked", action.get("Comments"));
        assertEquals("2", action.get("Status"));
        // Both values decrypt with IMEI back to the typed text. Three image columns are queried,
        // but two bitmaps are expected, one for each shot row.
        List<String> values = MyApp.database.queryColumnStrings(
                "SELECT Indication1, Indication2 FROM Indications WHERE OwnerID = " + action.get("ID"));
        assertEquals("12345.6", Crypto.decrypt(IMEI, values.get(0)));
        assertEquals("89", Crypto.decrypt(IMEI, values.get(1)));
        assertEquals(2, MyApp.database.queryBitmaps(
                "SELECT image1, image2, image3 FROM Pics WHERE OwnerID = " + action.get("ID")).size());

        // Once the result is back, the task has Status 2, page 1 is empty and the task leads page
        // 2.
        handBack(main, request, meter);
        assertEquals(2, MyApp.database.queryInt("SELECT Status FROM Tasks WHERE ID = " + id));
        assertEquals(0, page(main, 1).getAdapter().getCount());
        assertEquals(id, ((MeterAdapter) page(main, 2).getAdapter()).getItemAt(0).getId());
    }

    @Test
    public void fieldsTakeTheTasksDigitsAndReactiveRowsSevenCharacters() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        // readCount 4 gives four rows, and addTask sets BeforeDot 6 and AfterDot 1.
        addTask("0123456789", "H100", 4, 1);
        MeterActivity meter = openMeter(logIn(splash).get(), "H100", 2).get();
        EditText active = field(meter, 0);
        // Seven digits are rejected and leave the field empty. "1.23" has two decimals and is also
        // rejected, while six digits get the dot appended as "123456.".
        active.setText("1234567");
        assertEquals("", active.getText().toString());
        active.setText("1.23");
        assertEquals("", active.getText().toString());
        active.setText("123456");
        assertEquals("123456.", active.getText().toString());
        EditText reactive = field(meter, 2);
        // The reactive row at position 2 keeps seven characters, so "123456789" is cut to
        // "1234567".
        reactive.setText("123456789");
        assertEquals("1234567", reactive.getText().toString());
    }

    @Test
    public void reactiveRowReusingAnActiveRowsViewIsSavedAsTyped() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        addTask("0123456789", "H100", 8, 1);
        sound();
        MeterActivity meter = openMeter(logIn(splash).get(), "H100", 2).get();
        for (int i = 0; i < 8; i++) {
            // Rows 0 to 3 get "1" and rows 4 to 7 get "123456". The eighth value must come back
            // exactly as typed, without the dot the active rows add.
            type(meter, i, i < 4 ? "1" : "123456");
            shoot(meter, i, Color.RED);
        }
        meter.findViewById(R.id.fab).performClick();
        assertEquals("123456", Crypto.decrypt(IMEI, MyApp.database.queryColumnStrings(
                "SELECT Indication8 FROM Indications").get(0)));
    }

    @Test
    public void photosOnlyTaskIsSavedWithoutValues() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        int id = addTask("0123456789", "H100", 1, 2);
        // IsOnlyPict 1 is put, then written to the task with update.
        MyApp.database.putInt("IsOnlyPict", 1);
        MyApp.database.update("Tasks", "ID", String.valueOf(id));
        sound();
        MeterActivity meter = openMeter(logIn(splash).get(), "H100", 2).get();
        // The field is disabled, so one photo alone is enough for the save.
        assertFalse(field(meter, 0).isEnabled());
        shoot(meter, 0, Color.GREEN);
        meter.findViewById(R.id.fab).performClick();
        assertTrue(meter.isFinishing());
        // The task was added with whatDo 2 and saves TaskType 2; the first test's whatDo 1 task
        // saved TaskType 1. Indication1 holds the encrypted empty string.
        assertEquals("2", MyApp.database.queryToMap("SELECT TaskType FROM Action").get("TaskType"));
        assertEquals("", Crypto.decrypt(IMEI, MyApp.database.queryColumnStrings("SELECT Indication1 FROM Indications").get(0)));
    }

    @Test
    public void newSubscribersTaskIsDroppedWhenLeftAndDoneWhenSaved() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        sound();
        MainActivity main = logIn(splash).get();
        // startAction and onMeterSelected make a Tasks row for NEW-1 with WhatDo 1 and start
        // MeterActivity for a result.
        main.startAction("NEW-1", 2);
        main.onMeterSelected(1, false);
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(1, MyApp.database.queryInt("SELECT WhatDo FROM Tasks WHERE Hamar = 'NEW-1'"));
        type(meter, 0, "42");
        // Going back and pressing the negative button leaves without saving. The new task's row is
        // then removed, leaving Tasks empty.
        meter.onBackPressed();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(meter.isFinishing());
        assertEquals(0, MyApp.database.queryInt("SELECT COUNT(*) FROM Tasks"));

        // The second attempt is saved. The NEW-1 task ends with Status 2, is the Action's OwnerID
        // and shows first on page 2.
        main.startAction("NEW-1", 2);
        main.onMeterSelected(1, false);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        meter = Robolectric.buildActivity(MeterActivity.class, request).setup().get();
        type(meter, 0, "42");
        shoot(meter, 0, Color.GREEN);
        meter.findViewById(R.id.fab).performClick();
        handBack(main, request, meter);
        int id = MyApp.database.queryInt("SELECT ID FROM Tasks WHERE Hamar = 'NEW-1' AND Status = 2");
        assertEquals(String.valueOf(id), MyApp.database.queryToMap("SELECT OwnerID FROM Action").get("OwnerID"));
        assertEquals(id, ((MeterAdapter) page(main, 2).getAdapter()).getItemAt(0).getId());
    }
}
