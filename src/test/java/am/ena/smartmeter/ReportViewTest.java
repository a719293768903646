package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.ena.utils.Crypto;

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

/** Job 9: view a report, delete the done work. */
public class ReportViewTest extends MainTestBase {

    /** One report of two readings, as MeterActivity's fab saves it, and the task done. */
    private static int saveReport(int task, String day, String night) throws Exception {
        MyApp.database.putInt("OwnerID", task);
        MyApp.database.putString("UUID", "5b1c6a2e-0f0e-4a51-9d43-5d2b8f3f0a11");
        MyApp.database.putString("DateTime", "2024-01-02 11:00:00");
        MyApp.database.putInt("ActionType", 2);
        MyApp.database.putInt("TaskType", 1);
        MyApp.database.putInt("RetryNumber", 1);
        MyApp.database.putString("Comments", "seal replaced");
        MyApp.database.putInt("Status", 2);
        int action = MyApp.database.insert("Action");
        MyApp.database.putInt("OwnerID", action);
        MyApp.database.putString("Indication1", Crypto.encrypt(MyApp.settings.getImei(), day));
        MyApp.database.putString("Indication2", Crypto.encrypt(MyApp.settings.getImei(), night));
        MyApp.database.insert("Indications");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap photo = Bitmap.createBitmap(498, 498, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        photo.compress(Bitmap.CompressFormat.JPEG, 30, jpeg);
        MyApp.database.putInt("OwnerID", action);
        MyApp.database.putBlob("image1", jpeg.toByteArray());
        MyApp.database.putBlob("image2", jpeg.toByteArray());
        MyApp.database.insert("Pics");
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
        int task = addTask("1001", "00123456", 2, 1);
        int action = saveReport(task, "1520.5", "830.2");
        MainActivity main = logIn(splash).get();

        type(openIdent(main), "00123456");
        dialog().findViewById(R.id.meterlayout1).performClick();
        idle();
        ((Spinner) dialog().findViewById(R.id.spinner)).setSelection(1);
        idle();
        Intent view = nextStarted(main);
        assertTrue(view.getBooleanExtra("View", false));
        assertEquals(action, view.getIntExtra("Id", -1));
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class, view).setup().get();
        idle();
        ListView rows = meter.findViewById(R.id.list_output);
        assertEquals("1520.5", value(rows, 0));
        assertEquals("830.2", value(rows, 1));
        ImageView photo = rows.getChildAt(0).findViewById(R.id.imageView);
        assertEquals(498, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals("seal replaced", ((EditText) meter.findViewById(R.id.editComment)).getText().toString());

        page(main, 2).getChildAt(0).performLongClick();
        ActivityReportInfo info = Robolectric.buildActivity(ActivityReportInfo.class, nextStarted(main)).setup().get();
        shadowOf(info).clickMenuItem(R.id.trash);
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
