/*
 * Camera screen that keeps decoding barcodes but acts on one only after take() arms it. The text
 * after the first space of the decoded value must be accepted by MeterActivity.isCurrentIdent;
 * otherwise the phone vibrates and scanning goes on. On a match a shutter sound plays and the
 * captured frame fills a square preview. The panel animates open to show the buttons and text.
 * done() hands the frame to MeterActivity as a photo, renew() collapses the panel and rearms
 * scanning, and delete() closes the screen. The heights of the button and text rows are measured
 * once at first layout so the expand animation can reach the right size.
 */
package am.ena.utils;

import am.ena.smartmeter.MeterActivity;
import am.ena.smartmeter.R;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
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

public class ContinuousCaptureActivity extends Activity {

    /**
     * Simple class name used as the AppLog tag.
     */
    private final String logTag = this.getClass().getSimpleName();

    private CompoundBarcodeView barcodeScanner;

    private LinearLayout elementsLayout;
    private LinearLayout elementsTakeLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout textLayout;

    private ImageView barcodePreview;
    private ImageView doneImage;

    private TextView doneText;

    private Vibrator vibrator;

    /**
     * True once a frame has been captured; blocks further captures until renew clears it.
     */
    private boolean scanned;
    /**
     * Set by take(), cleared after a capture or by renew; decoding results are ignored while it is
     * false.
     */
    private boolean takeRequested;

    private int screenWidth;
    private int buttonsHeight;
    private int textHeight;
    /**
     * Full panel height from the last capture, kept so renew can collapse from the same size.
     */
    private int expandedHeight;

    private HeightAnimation heightAnimation;

    private void bindViews() {
        vibrator           = (Vibrator) getSystemService(VIBRATOR_SERVICE);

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
            // decodeContinuous calls this for every decode, so these two flags make only the first
            // result after take() count. For example, a second matching frame arriving before
            // renew is dropped because scanned is already true.
            if(!scanned && takeRequested) {
                String scannedText = result.getText();
                if(scannedText != null) {
                    // the serial follows the first space of the scanned text
                    String scannedSerial = scannedText.substring(scannedText.indexOf(" ")+1, scannedText.length());
                    // With no space, indexOf gives -1, so the substring starts at 0 and the whole
                    // text is checked. On a mismatch the early return leaves both flags unchanged,
                    // so a later frame can still match.
                    if(!MeterActivity.isCurrentIdent(scannedSerial)){
                        vibrator.vibrate(500);
                        return;
                    } else {
                        MediaPlayer player = MediaPlayer.create(ContinuousCaptureActivity.this, R.raw.fotospusk);
                        // Each capture creates its own player, and the player frees itself when
                        // the sound finishes.
                        player.setOnCompletionListener(MediaPlayer::release);
                        player.start();
                        barcodeScanner.setStatusText(result.getText());
                    }
                }

                // A result whose text is null skips the ident check and is still shown here.
                elementsTakeLayout.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barcodePreview.getLayoutParams();
                // The preview is made square at the screen width in pixels, with fixed pixel
                // margins.
                params.height = screenWidth;
                params.weight = screenWidth;
                params.setMargins(20, 20, 10, 20);
                barcodePreview.setLayoutParams(params);
                barcodePreview.setImageBitmap(result.getBitmap());

                // Worked example: screenWidth 1080, buttonsHeight 200 and textHeight 100 give 1080
                // + 200 + 100 = 1380.
                expandedHeight = screenWidth + buttonsHeight + textHeight;
                // Goes from half the width and zero to the full width and expandedHeight; renew
                // passes the same pairs swapped.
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

    /**
     * Closes without handing anything back.
     */
    public void delete(View view) {
        finish();
        overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
    }

    public void done(View view){
        // The frame is forwarded only when the preview drawable holds a bitmap, so done does
        // nothing until a frame is shown.
        if(((BitmapDrawable)barcodePreview.getDrawable()).getBitmap() != null) {
            MeterActivity.getInstance().setPhoto(((BitmapDrawable) barcodePreview.getDrawable()).getBitmap());
            finish();
            overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.continuous_scan);

        bindViews();

        // Scanning starts disarmed; the user must press take before any decode is used.
        takeRequested = false;

        barcodeScanner.setStatusText(getResources().getString(R.string.msg_default_status));
        scanned = false;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // Decoding starts right away; barcodeCallback decides which results count.
        barcodeScanner.decodeContinuous(barcodeCallback);

        heightAnimation = new HeightAnimation(elementsLayout);
        heightAnimation.setDuration(600);

        buttonsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Height is read on the first layout pass while the row is visible,
                        // because a GONE view measures zero. The listener is then removed so a
                        // later pass cannot overwrite the value, and only then is the row hidden.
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
                        // Same one-time measure-then-hide step as the buttons row, giving
                        // textHeight for expandedHeight.
                        textHeight = textLayout.getHeight();
                        textLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        textLayout.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; keys it does not consume go to the default
        // handling.
        return barcodeScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Camera decoding follows the activity lifecycle: it stops here and restarts in onResume.
        barcodeScanner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeScanner.resume();
    }

    public void renew(View view){
        AppLog.error(logTag, "renew");
        buttonsLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        // A transparent image clears the previous frame from the preview.
        barcodePreview.setImageResource(android.R.color.transparent);
        // Reverse of the capture animation, from the full width and expandedHeight back to half
        // the width and zero.
        heightAnimation.setDimensions(screenWidth, expandedHeight, screenWidth / 2, 0);
        elementsLayout.startAnimation(heightAnimation);

        barcodeScanner.setStatusText(getResources().getString(R.string.msg_default_status));
        // Both flags reset, so the next capture needs another take().
        scanned = false;
        takeRequested = false;

        // Undoes the accent tint that take() applied.
        doneImage.clearColorFilter();
        doneText.setTextColor(ContextCompat.getColor(this, R.color.white));

        elementsTakeLayout.setVisibility(View.VISIBLE);
    }

    public void take(View view){
        // The accent tint on the done icon and text shows that scanning is armed.
        doneImage.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        doneText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        takeRequested = true;
    }
}
