/*
 * Drives the new-subscriber screen from login to a saved row under Robolectric. The menu opens
 * NewSubActivity, and a save with only the serial typed is refused. A QR label scanned in
 * ContinuousCaptureNewActivity then fills the QR field and gives the photo. The back key raises a
 * question whose positive button keeps the screen open, and the final save writes one NewSub row.
 * The order matters, because each activity is built from the intent its predecessor started.
 */
package am.ena.smartmeter;

import static am.ena.smartmeter.RowPhotoTest.scan;
import static am.ena.smartmeter.RowPhotoTest.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.ena.utils.ContinuousCaptureNewActivity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Register a new subscriber. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewSubTest extends MainTestBase {

    @Test
    public void scannedQrWithPhotoIsSavedWithoutPhotoRefusedAndLeavingAsks() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        // Registers the shutter sound with the shadow media player before any screen plays it,
        // since Robolectric rejects a data source it has no media info for.
        sound();
        MainActivity main = logIn(splash).get();
        shadowOf(main).clickMenuItem(R.id.newsub);
        NewSubActivity newSub = Robolectric.buildActivity(NewSubActivity.class, nextStarted(main)).setup().get();
        ((EditText) newSub.findViewById(R.id.editMeterSerial)).setText("ab123");

        newSub.findViewById(R.id.fab).performClick();
        // The serial alone is not enough: the save is refused with the empty-values toast and
        // nothing reaches the NewSub table.
        assertEquals(app.getString(R.string.empty_values), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MyApp.database.queryInt("SELECT COUNT(*) FROM NewSub"));

        newSub.findViewById(R.id.imageView).performClick();
        ContinuousCaptureNewActivity capture = Robolectric.buildActivity(ContinuousCaptureNewActivity.class,
                nextStarted(newSub)).setup().get();
        capture.findViewById(R.id.elementsLayoutTake).performClick();
        // After the take button, the scanned QR text is accepted by the third child of the buttons
        // row, which closes the capture screen and hands the text back to the QR field.
        scan(capture, "QR-NEW-0001");
        ((ViewGroup) capture.findViewById(R.id.buttonsLayout)).getChildAt(2).performClick();
        assertTrue(capture.isFinishing());
        assertEquals("QR-NEW-0001", ((EditText) newSub.findViewById(R.id.editQrCode)).getText().toString());

        newSub.onBackPressed();
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        // The positive button dismisses the leave question, and the next assertions show it keeps
        // the unsaved subscriber open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(newSub.isFinishing());

        newSub.findViewById(R.id.fab).performClick();
        assertTrue(newSub.isFinishing());
        Map<String, String> row = MyApp.database.queryToMap("SELECT ID, meter_serial, qr, status FROM NewSub");
        // The serial typed in lower case is stored upper-cased, so "ab123" becomes "AB123", and
        // the new row starts at status "0".
        assertEquals("AB123", row.get("meter_serial"));
        assertEquals("QR-NEW-0001", row.get("qr"));
        assertEquals("0", row.get("status"));
        assertEquals(1, MyApp.database.queryBitmaps("SELECT image FROM NewSub").size());
    }
}
