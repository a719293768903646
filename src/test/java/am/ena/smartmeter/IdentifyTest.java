/*
 * Tests identifying a meter on the capture screen. A typed or scanned code that matches a task
 * opens MeterActivity with that task's extras, and an unknown code leads to the new-subscriber
 * dialog. scan draws a real QR image, decodes it with zxing and posts the result to BarcodeView's
 * private handler, so no camera is involved. Tasks come from addTask with Status 1. An Action row
 * with Status 2 for a task changes what a later lookup of that task offers.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import am.ena.utils.ContinuousCaptureIdentActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Identify a meter. */
public class IdentifyTest extends MainTestBase {

    /** A QR code of the text, decoded by zxing and handed to the scanner as its decoder thread does. */
    static void scan(ContinuousCaptureIdentActivity ident, String text) throws Exception {
        // The code is a 120 by 120 matrix. Pixel i is column i % 120 of row i / 120; for example,
        // i = 245 is column 5 of row 2. Set modules become black and the rest white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        int[] pixels = new int[120 * 120];
        for (int i = 0; i != pixels.length; i++)
            pixels[i] = matrix.get(i % 120, i / 120) ? 0xFF000000 : 0xFFFFFFFF;
        BarcodeResult result = new BarcodeResult(new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, pixels)))), null);
        BarcodeView view = ((CompoundBarcodeView) ident.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // resultHandler is private, so reflection reads it. Sending it a zxing_decode_succeeded
        // message carrying the result is what the scanner's decoder thread does.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        Message.obtain((Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                result).sendToTarget();
        // The handler runs on the main looper, so idle delivers the scan before the test
        // continues.
        idle();
    }

    private static void assertMeter(Intent intent, int id, int meterType, int actionType) {
        assertEquals(MeterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("Id", -1));
        assertEquals(meterType, intent.getIntExtra("meterType", -1));
        assertEquals(actionType, intent.getIntExtra("actionType", -1));
        // Every start the identify flow makes in these tests carries taskType 1.
        assertEquals(1, intent.getIntExtra("taskType", -1));
    }

    @Test
    public void typedOrScannedKnownTaskOpensMeterUnknownOffersNewSubscriber() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        // addTask's readCount of 2 comes back as meterType 2. Typing the Hamar opens the task with
        // actionType 2, while scanning its meter id "1001" opens it with actionType 1.
        int task = addTask("1001", "00123456", 2, 1);
        MainActivity main = logIn(splash).get();

        type(openIdent(main), "00123456");
        Intent meter = nextStarted(main);
        assertMeter(meter, task, 2, 2);
        assertFalse("new".equals(meter.getStringExtra("newValue")));
        scan(openIdent(main), "1001");
        assertMeter(nextStarted(main), task, 2, 1);

        ContinuousCaptureIdentActivity ident = openIdent(main);
        Intent last = shadowOf(main).peekNextStartedActivity();
        // A 16-character code keeps the capture screen open and clears the field.
        // peekNextStartedActivity is unchanged, which shows nothing new was started.
        type(ident, "1234567890123456");
        assertFalse(ident.isFinishing());
        assertEquals("", ((EditText) ident.findViewById(R.id.editIdent)).getText().toString());
        assertSame(last, shadowOf(main).peekNextStartedActivity());

        type(ident, "777");
        // Pressing the negative button and then choosing meterlayout2 starts MeterActivity for the
        // unknown code, carrying identId "777" and newValue "false".
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        dialog().findViewById(R.id.meterlayout2).performClick();
        meter = nextStarted(main);
        assertMeter(meter, 10001, 4, 2);
        assertEquals("777", meter.getStringExtra("identId"));
        assertEquals("false", meter.getStringExtra("newValue"));
        // Setting up MeterActivity leaves a Status 1 Tasks row for "777". Its ID is handed back
        // under result code 10012, after which page 0 lists two tasks.
        Robolectric.buildActivity(MeterActivity.class, meter).setup();
        int created = MyApp.database.queryInt("SELECT ID FROM Tasks WHERE Hamar = ? AND Status = 1", "777");
        shadowOf(main).receiveResult(meter, 10012, new Intent().putExtra("ID", created));
        assertEquals(2, page(main, 0).getCount());

        // Once the task has a Status 2 Action row, typing its code shows the dialog. meterlayout2
        // then reopens the same task, now with newValue "new".
        MyApp.database.putInt("OwnerID", task);
        MyApp.database.putInt("Status", 2);
        MyApp.database.insert("Action");
        type(openIdent(main), "00123456");
        dialog().findViewById(R.id.meterlayout2).performClick();
        meter = nextStarted(main);
        assertMeter(meter, task, 2, 2);
        assertEquals("new", meter.getStringExtra("newValue"));
    }
}
