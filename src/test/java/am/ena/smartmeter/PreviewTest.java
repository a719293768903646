/*
 * Checks that a row photo of a saved meter report opens PreviewActivity showing the same picture,
 * and that the picture zooms under a pinch. saveTaskReport writes a done task and its report, and
 * MeterActivity opens that report. A tap on the first row's photo starts the preview. touch builds
 * the multi-touch events for the pinch, and scale reads the zoom back from the view's image
 * matrix.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.ena.utils.ZoomableImageView;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

/** A row photo of a saved report opens a zoomable preview. */
public class PreviewTest extends AppTestBase {

    /** A done task with one report. */
    private static int saveTaskReport(Bitmap photo) throws Exception {
        // The put calls set the columns that insert then writes as one Tasks row; the returned ID
        // ties the report saved below to that task.
        MyApp.database.putString("Meter_id", "AM100200");
        MyApp.database.putInt("MeterReadCount", 1);
        MyApp.database.putInt("BeforeDot", 6);
        MyApp.database.putInt("AfterDot", 1);
        MyApp.database.putInt("Status", 2);
        int task = MyApp.database.insert("Tasks");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 30 loses detail, which is why the later pixel check allows a margin (red above
        // 200, green below 60) instead of exact red.
        photo.compress(Bitmap.CompressFormat.JPEG, 30, jpeg);
        return saveReport(task, jpeg.toByteArray(), "1520.5");
    }

    /**
     * Builds a MotionEvent with one pointer per x,y pair, with ids 0, 1, … in order. For example,
     * touch(ACTION_MOVE, 200, 300, 300, 400) gives two pointers at (200,300) and (300,400). The x
     * and y precision are 1 and the other numeric fields are zero.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Reads the horizontal scale entry of the 3x3 image matrix, which is the zoom the view applies
     * to its bitmap.
     */
    private static float scale(ZoomableImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void rowPhotoOfViewedReportOpensZoomablePreview() throws Exception {
        startLoggedOut();
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        int action = saveTaskReport(photo);

        // The View flag together with the report's Id makes MeterActivity load that saved report,
        // whose first row shows the stored reading.
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class,
                new Intent(app, MeterActivity.class).putExtra("View", true).putExtra("Id", action)).setup().get();
        ListView rows = meter.findViewById(R.id.list_output);
        assertEquals("1520.5", ((EditText) rows.getChildAt(0).findViewById(R.id.editText)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.imageView).performClick();
        // The photo tap must start PreviewActivity, and its intent is then used to build the
        // preview screen.
        Intent preview = nextStarted(meter);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());

        PreviewActivity screen = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        idle();
        ZoomableImageView image = screen.findViewById(R.id.imageView);
        // The shown bitmap keeps the saved 120 by 80 size, and its centre pixel (60, 40) stays
        // mostly red after JPEG compression.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(80, shown.getHeight());
        int pixel = shown.getPixel(60, 40);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);

        // Pinch: the first finger goes down at (200,300), and the second at (300,400) with index 1
        // in the action's pointer bits. Five moves spread each finger 20 px per axis per step,
        // ending at (100,200) and (400,500). The gap grows from about 141 to about 424 px, three
        // times wider, which must lift the scale above 1.5 times the fitted one.
        float fitted = scale(image);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                200, 300, 300, 400));
        for (int step = 1; step <= 5; step++)
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 - 20 * step, 300 - 20 * step,
                    300 + 20 * step, 400 + 20 * step));
        assertTrue(scale(image) > fitted * 1.5f);
    }
}
