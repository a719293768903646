/*
 * Covers how a meter row gets its photo. A typed meter uses MainCamera; a scanned meter uses a
 * label scan in ContinuousCaptureActivity. The static helpers are shared with other tests: sound
 * registers the shutter sound, and openMeter and row open MeterActivity and reach a row. shoot
 * drives the camera by hand through the fake surface holder and the camera callbacks. scan puts a
 * decoded QR result straight into the scanner view's result handler. Each test checks that the
 * picture lands only in its row and that the sound plays.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.ena.utils.ContinuousCaptureActivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A row photo from MainCamera (typed ident) or ContinuousCaptureActivity (scanned label). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RowPhotoTest extends MainTestBase {

    /** The shutter sound as the phone plays it; returns the players the app makes. */
    static List<ShadowMediaPlayer> sound() {
        // Registers the raw shutter resource with a 60000 ms duration and no preparation delay so
        // the shadow player accepts it. The listener then records every player made afterwards, so
        // an empty list means no sound was started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://am.ena.smartmeter/" + R.raw.fotospusk),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** MainActivity identifies the meter (source 1 scanned, 2 typed) and MeterActivity opens as it asks. */
    static ActivityController<MeterActivity> openMeter(MainActivity main, String ident, int source) {
        // startAction starts MeterActivity for result, so its intent is read with
        // peekNextStartedActivityForResult and fed to a fresh MeterActivity.
        main.startAction(ident, source);
        return Robolectric.buildActivity(MeterActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup();
    }

    /** The row's view, the list scrolled to it as the reader would when it is out of sight. */
    static View row(MeterActivity meter, int position) {
        // Only visible rows exist as child views. The list scrolls by a quarter of its height
        // until the row is laid out, and the adapter position is then turned into a child index.
        // For example, position 5 with the first visible row at 2 gives child 3.
        idle();
        ListView list = meter.findViewById(R.id.list_output);
        while (position > list.getLastVisiblePosition()) {
            list.scrollListBy(list.getHeight() / 4);
            idle();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static Bitmap photoOf(MeterActivity meter, int position) {
        return ((BitmapDrawable) ((ImageView) row(meter, position).findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    /** Taps the row's photo and takes a picture in MainCamera; the camera delivers a JPEG of this colour. */
    static void shoot(MeterActivity meter, int position, int color) {
        row(meter, position).findViewById(R.id.imageView).performClick();
        MainCamera camera = Robolectric.buildActivity(MainCamera.class, nextStarted(meter)).setup().get();
        // There is no real surface, so each surface callback is called by hand with a 640 by 480
        // NV21 surface, as the system would when the preview surface appears.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.SurfaceView01))
                .getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, ImageFormat.NV21, 640, 480);
        }
        // The clickable element is the parent of the done icon, not the icon itself.
        View done = (View) camera.findViewById(R.id.imageDone).getParent();
        done.performClick();
        // The first press asks for autofocus. A successful focus is delivered by hand through the
        // camera shadow, and this leads MainCamera to take the picture.
        Camera device = ReflectionHelpers.getField(camera, "camera");
        shadowOf(device).invokeAutoFocusCallback(true, device);
        done.performClick(); // pressed again while the picture is taken: the camera is left alone
        assertFalse(shadowOf(device).hasRequestedAutoFocus());
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The JPEG callback passed to takePicture is read from the camera and called with a 640 by
        // 480 frame of the requested colour. The third press then accepts the picture and closes
        // MainCamera.
        Camera.PictureCallback callback = ReflectionHelpers.getField(device, "mJpegCallback");
        callback.onPictureTaken(jpeg.toByteArray(), device);
        done.performClick();
        assertTrue(camera.isFinishing());
    }

    /**
     * A preview frame showing a QR code of text, decoded by zxing and handed to the scanner view as its decoder
     * thread does. Robolectric has no YuvImage JPEG encoder, so the frame gives its bitmap as the phone's would.
     */
    static void scan(Activity capture, String text) throws Exception {
        // Encodes the text as a 200 by 200 QR matrix painted black on white, with pixel i at
        // column i % w and row i / w; with w = 200, i = 401 is column 1 of row 2.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = matrix.get(i % w, i / w) ? Color.BLACK : Color.WHITE;
        Bitmap image = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        // zxing really decodes those pixels, so the text must survive a genuine decode. The NV21
        // buffer is sized w*h*3/2, one luma byte per pixel plus half that for chroma. getBitmap is
        // overridden to return the painted image.
        BarcodeResult result = new BarcodeResult(new MultiFormatReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))),
                new SourceData(new byte[w * h * 3 / 2], w, h, ImageFormat.NV21, 0) {
                    @Override
                    public Bitmap getBitmap(int scaleFactor) {
                        return image;
                    }
                });
        // The scanner view's private resultHandler gets a decode-succeeded message carrying the
        // result. idle then lets the handler run on the main looper.
        Handler handler = ReflectionHelpers.getField(
                ((CompoundBarcodeView) capture.findViewById(R.id.barcode_scanner)).getBarcodeView(), "resultHandler");
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        idle();
    }

    @Test
    public void cameraPictureLandsInItsRow() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        addTask("0123456789", "H100", 2, 1);
        List<ShadowMediaPlayer> players = sound();
        MeterActivity meter = openMeter(logIn(splash).get(), "H100", 2).get();
        // Row 1 still shows its placeholder; that width is the reference proving row 0 is
        // untouched after the shot.
        int placeholderWidth = photoOf(meter, 1).getWidth();

        shoot(meter, 1, Color.RED);

        // The saved picture shows 498 px wide although the frame was 640 px, so the app resizes it
        // before showing it in the row.
        assertEquals(498, photoOf(meter, 1).getWidth());
        assertEquals(placeholderWidth, photoOf(meter, 0).getWidth());
        // The first player created is the shutter sound, and it was started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void scannedLabelOfThisMeterLandsInTheRowAnotherIsRefused() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        addTask("0123456789", "H100", 1, 1);
        List<ShadowMediaPlayer> players = sound();
        MeterActivity meter = openMeter(logIn(splash).get(), "0123456789", 1).get();

        row(meter, 0).findViewById(R.id.imageView).performClick();
        ContinuousCaptureActivity capture = Robolectric.buildActivity(ContinuousCaptureActivity.class,
                nextStarted(meter)).setup().get();
        capture.findViewById(R.id.elementsLayoutTake).performClick();
        // A label with another number is refused: the phone vibrates for 500 ms, no player is
        // made, and no preview image appears.
        scan(capture, "ENA 9876543210");
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(players.isEmpty());
        assertNull(((ImageView) capture.findViewById(R.id.barcodePreview)).getDrawable());

        // The label with this task's number, 0123456789, is accepted with the shutter sound. The
        // third button then closes the scanner, and row 0 gets the 498 px photo.
        scan(capture, "ENA 0123456789");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        ((ViewGroup) capture.findViewById(R.id.buttonsLayout)).getChildAt(2).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(498, photoOf(meter, 0).getWidth());
    }
}
