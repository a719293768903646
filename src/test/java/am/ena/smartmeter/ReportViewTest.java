/*
 * Checks a finished report from both ends. Found through the main screen's ident search, it opens
 * in MeterActivity with its two readings, photo and comment. Deleted from ActivityReportInfo, its
 * rows vanish and the task goes back to pending. saveDone prepares the data before login so the
 * main screen lists it, and value reads one row's reading text.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

/** View a report, delete the done work. */
public class ReportViewTest extends MainTestBase {

    /** One report of two readings, as MeterActivity's fab saves it, and the task done. */
    private static int saveDone(int task, String day, String night) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 498 pixel square grey photo; the view later proves it shows this picture by checking
        // the width 498.
        Bitmap photo = Bitmap.createBitmap(498, 498, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        photo.compress(Bitmap.CompressFormat.JPEG, 30, jpeg);
        int action = saveReport(task, jpeg.toByteArray(), day, night);
        // Status 2 marks the task done; the delete at the end of the test must bring it back to 1.
        MyApp.database.putInt("Status", 2);
        MyApp.database.update("Tasks", "ID", String.valueOf(task));
        return action;
    }

    private static String value(ListView rows, int row) {
        return ((EditText) rows.getChildAt(row).findViewById(R.id.editText)).getText().toString();
    }

    @Test
    public void reportOpensInViewModeAndTrashPutsTaskBackToPending() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        // The task and its done report exist before login, so the main screen starts with the work
        // already listed.
        int task = addTask("1001", "00123456", 2, 1);
        int action = saveDone(task, "1520.5", "830.2");
        MainActivity main = logIn(splash).get();

        // Typing the meter's ident brings up a dialog. Tapping its meter line and choosing the
        // spinner's second entry starts MeterActivity on the saved report.
        type(openIdent(main), "00123456");
        dialog().findViewById(R.id.meterlayout1).performClick();
        idle();
        ((Spinner) dialog().findViewById(R.id.spinner)).setSelection(1);
        idle();
        Intent view = nextStarted(main);
        assertTrue(view.getBooleanExtra("View", false));
        // The intent carries the report ID that saveReport returned, so the screen loads that very
        // report.
        assertEquals(action, view.getIntExtra("Id", -1));
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class, view).setup().get();
        idle();
        ListView rows = meter.findViewById(R.id.list_output);
        assertEquals("1520.5", value(rows, 0));
        assertEquals("830.2", value(rows, 1));
        ImageView photo = rows.getChildAt(0).findViewById(R.id.imageView);
        assertEquals(498, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals("ok", ((EditText) meter.findViewById(R.id.editComment)).getText().toString());

        // A long press on the first item of page 2 of the main screen opens the report's info
        // screen.
        page(main, 2).getChildAt(0).performLongClick();
        ActivityReportInfo info = Robolectric.buildActivity(ActivityReportInfo.class, nextStarted(main)).setup().get();
        shadowOf(info).clickMenuItem(R.id.trash);
        // The trash question is confirmed with its negative button. Afterwards Action, Indications
        // and Pics are empty, the task's Status is 1 again, and it moves from page 2 to page 1.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(info.isFinishing());
        for (String table : new String[]{"Action", "Indications", "Pics"})
            assertEquals(0, MyApp.database.queryInt("SELECT COUNT(*) FROM " + table));
        assertEquals(1, MyApp.database.queryInt("SELECT Status FROM Tasks WHERE ID = ?", String.valueOf(task)));
        assertEquals(0, page(main, 2).getCount());
        assertEquals(1, page(main, 1).getCount());
    }
}
