/*
 * Camera screen that keeps decoding barcodes but captures one only after take() arms it. Any
 * decoded value is accepted. A shutter sound plays, the decoded text is kept, and the frame with
 * its detected points drawn in yellow fills a square preview as the panel animates open. done()
 * passes the preview bitmap and the text to the NewSubActivity instance and closes, renew()
 * collapses the panel and rearms scanning, and delete() closes without passing anything. The
 * heights of the button and text rows are measured once at first layout so the expand animation
 * can reach the right size.
 */
package am.ena.utils;

import am.ena.smartmeter.NewSubActivity;
import am.ena.smartmeter.R;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class ContinuousCaptureNewActivity extends Activity {

    private CompoundBarcodeView barcodeScanner;

    private LinearLayout elementsLayout;
    private LinearLayout elementsTakeLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout textLayout;

    private ImageView barcodePreview;
    private ImageView doneImage;

    private TextView doneText;

    /**
     * True after a capture; further results are ignored until renew.
     */
    private boolean scanned;
    /**
     * Set by take(), cleared by a capture or renew; results are ignored while it is false.
     */
    private boolean takeRequested;

    /**
     * Text of the last capture, handed on by done; renew does not clear it.
     */
    private String scannedText;

    private int screenWidth;
    private int buttonsHeight;
    private int textHeight;
    /**
     * Full panel height from the last capture, reused by renew to collapse.
     */
    private int expandedHeight;

    private HeightAnimation heightAnimation;

    private void bindViews() {
        barcodePreview     = (ImageView) findViewById(R.id.barcodePreview);
        barcodeScanner     = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);

        elementsLayout     = (LinearLayout) findViewById(R.id.elementsLayout);
        elementsTakeLayout = (LinearLayout) findViewById(R.id.elementsLayoutTake);
        buttonsLayout      = (LinearLayout) findViewById(R.id.buttonsLayout);
        textLayout         = (LinearLayout) findViewById(R.id.textLayout);

        doneImage          = (ImageView) findViewById(R.id.imageDone);
        doneText           = (TextView) findViewById(R.id.textDone);

    }

    private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // decodeContinuous calls this for every decode; only the first result after take() is
            // used until renew.
            if(!scanned && takeRequested) {
                // Stored even when null; in that case no sound plays, but the frame is still shown
                // and done passes null on.
                scannedText = result.getText();
                if(scannedText != null) {
                    MediaPlayer player = MediaPlayer.create(ContinuousCaptureNewActivity.this, R.raw.fotospusk);
                    // Each capture's player releases itself when the sound ends.
                    player.setOnCompletionListener(MediaPlayer::release);
                    player.start();
                    barcodeScanner.setStatusText(result.getText());
                }

                elementsTakeLayout.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barcodePreview.getLayoutParams();
                // Square preview at the screen width in pixels, with fixed pixel margins.
                params.height = screenWidth;
                params.weight = screenWidth;
                params.setMargins(20, 20, 10, 20);
                barcodePreview.setLayoutParams(params);
                // The captured frame has the detected points drawn on it in yellow.
                barcodePreview.setImageBitmap(result.getBitmapWithResultPoints(Color.YELLOW));

                // Worked example: screenWidth 720, buttonsHeight 150 and textHeight 90 give 720 +
                // 150 + 90 = 960.
                expandedHeight = screenWidth + buttonsHeight + textHeight;
                heightAnimation.setDimensions(screenWidth / 2, 0, screenWidth, expandedHeight);
                elementsLayout.startAnimation(heightAnimation);

                scanned = true;
                takeRequested = false;
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    public void delete(View view) {
        finish();
        overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
    }

    public void done(View view){
        // Takes the bitmap of whatever drawable the preview holds.
        NewSubActivity.getInstance().setBarcodeBitmap(((BitmapDrawable)barcodePreview.getDrawable()).getBitmap());
        NewSubActivity.getInstance().setQrCodeText(scannedText);
        finish();
        overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.continuous_scan_new);

        bindViews();

        // Starts disarmed; take must be pressed before a result is captured.
        takeRequested = false;

        barcodeScanner.setStatusText(getResources().getString(R.string.msg_default_status));
        scanned = false;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        barcodeScanner.decodeContinuous(barcodeCallback);

        heightAnimation = new HeightAnimation(elementsLayout);
        heightAnimation.setDuration(600);

        buttonsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Height is read on the first layout while the row is visible, because a
                        // GONE view measures zero. The listener is removed so it runs once, then
                        // the row is hidden.
                        buttonsHeight = buttonsLayout.getHeight();
                        buttonsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        buttonsLayout.setVisibility(View.GONE);
                    }
                });

        textLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Same one-time measure-then-hide step for the text row.
                        textHeight = textLayout.getHeight();
                        textLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        textLayout.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; unconsumed keys fall through to the default
        // handling.
        return barcodeScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Decoding pauses and resumes with the activity lifecycle.
        barcodeScanner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeScanner.resume();
    }

    public void renew(View view){
        buttonsLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        barcodePreview.setImageResource(android.R.color.transparent);
        // Reverse of the capture animation, from the full width and expandedHeight back to half
        // the width and zero.
        heightAnimation.setDimensions(screenWidth, expandedHeight, screenWidth / 2, 0);
        elementsLayout.startAnimation(heightAnimation);

        barcodeScanner.setStatusText(getResources().getString(R.string.msg_default_status));
        scanned = false;
        takeRequested = false;

        // Removes the accent tint that take applied.
        doneImage.clearColorFilter();
        doneText.setTextColor(ContextCompat.getColor(this, R.color.white));

        elementsTakeLayout.setVisibility(View.VISIBLE);
    }

    public void take(View view){
        // The accent tint on the done icon and text shows that the next decoded frame will be
        // captured.
        doneImage.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        doneText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        takeRequested = true;
    }
}
