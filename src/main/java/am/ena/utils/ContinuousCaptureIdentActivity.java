/*
 * Gets a meter ident either from a scanned barcode or from text typed in a panel that expands
 * below the camera. Both paths go through submitIdent. It rejects anything longer than 15
 * characters and otherwise passes the ident to MainActivity.startAction with source 1 for a scan
 * or 2 for typed text, then closes. The entering flag records whether the typed-entry panel is
 * open. renew() opens it or submits, onBackPressed() closes it or leaves, and the animation
 * listener shows the keyboard only while it is open. Heights of the rows are measured once at
 * first layout and feed the expand and collapse targets.
 */
package am.ena.utils;

import am.ena.smartmeter.MainActivity;
import am.ena.smartmeter.R;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class ContinuousCaptureIdentActivity extends Activity {

    private CompoundBarcodeView barcodeScanner;

    private LinearLayout elementsLayout;
    private LinearLayout enterLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout textLayout;

    private ImageView confirmButtonImage;
    private ImageView formatToggle;

    private EditText identInput;

    private TextView confirmButtonText;

    private Vibrator vibrator;

    private int screenWidth;
    private int buttonsHeight;
    private int textHeight;
    /**
     * Expanded height computed by renew and reused by onBackPressed to collapse from the same
     * size.
     */
    private int targetHeight;
    private int enterHeight;
    /**
     * True while the typed-entry panel is open; it decides what renew, onBackPressed and the
     * animation listener do.
     */
    private boolean entering;

    private HeightAnimation heightAnimation;

    private boolean scanEnabled = true;

    private int dpToPx(int dp) {
        // Density is horizontal dpi over 160. For example, xdpi 320 gives 2.0, so dpToPx(15)
        // returns 30.
        float density = getResources().getDisplayMetrics().xdpi / 160f;
        return Math.round((float) dp * density);
    }

    private void bindViews() {
        barcodeScanner    = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);

        elementsLayout    = (LinearLayout) findViewById(R.id.elementsLayout);
        enterLayout       = (LinearLayout) findViewById(R.id.enterLayout);
        buttonsLayout     = (LinearLayout) findViewById(R.id.buttonsLayout);
        textLayout        = (LinearLayout) findViewById(R.id.textLayout);

        identInput        = (EditText) findViewById(R.id.editIdent);

        confirmButtonImage = (ImageView) findViewById(R.id.imageButton1);
        confirmButtonText  = (TextView) findViewById(R.id.textButton1);

        formatToggle = (ImageView) findViewById(R.id.imageTextFormat);
    }

    private void submitIdent(String ident, int source){
        // Worked example: a 16-character ident is rejected, so the field shakes and is cleared,
        // the phone vibrates and the screen stays open. A 15-character or empty ident is
        // forwarded.
        if(ident.length()>15){
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            identInput.startAnimation(shake);
            identInput.setText("");
            vibrator.vibrate(500);
        } else {
            // The source argument tells MainActivity how the ident arrived: 1 from the barcode
            // callback, 2 from typed input.
            MainActivity.getInstance().startAction(ident, source);
            finish();
            overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
        }
    }

    private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // A null text is skipped without using up the single scan.
            if(result.getText() != null && scanEnabled) {
                scanEnabled = false;
                submitIdent(result.getText(), 1);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {}
    };

    // Not the activity itself: its onStart would hide Activity.onStart without calling super.
    private final Callbacks.Listener animationListener = new Callbacks.Listener() {
        @Override
        public void onStart() {}

        // Called through the listener set on heightAnimation. The keyboard is requested only after
        // an expand, when entering is already true, so a collapse from onBackPressed does not
        // raise it.
        @Override
        public void onSuccess() {
            if(entering) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(identInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }

        @Override
        public void onFailure() {}
    };

    @Override
    public void onBackPressed(){
        // The first back press while entering closes the panel. It collapses from targetHeight to
        // the height of the button and text rows, hides the toggle and restores the confirm button
        // icon and label. A back press with the panel closed leaves the screen.
        if(entering) {
            formatToggle.setVisibility(View.GONE);
            enterLayout.setVisibility(View.GONE);
            heightAnimation.setDimensions(screenWidth, targetHeight, screenWidth, buttonsHeight + textHeight);
            elementsLayout.startAnimation(heightAnimation);
            entering = false;
            confirmButtonImage.setImageResource(R.drawable.ic_settings_ethernet);
            confirmButtonText.setText(getResources().getText(R.string.meter_serial));
        } else {
            finish();
            overridePendingTransition(R.anim.fadein, R.anim.push_down_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.continuous_scan_ident);

        bindViews();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        entering = false;

        barcodeScanner.setStatusText(getResources().getString(R.string.msg_default_status));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen width in pixels, used as the width in every setDimensions call.
        screenWidth = metrics.widthPixels;


        barcodeScanner.decodeContinuous(barcodeCallback);

        heightAnimation = new HeightAnimation(elementsLayout);
        heightAnimation.setDuration(600);
        // The listener must be attached before any animation runs so onSuccess can raise the
        // keyboard after the first expand.
        heightAnimation.setListener(animationListener);

        buttonsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Measured once on the first layout; unlike enterLayout, these rows stay
                        // visible here.
                        buttonsHeight = buttonsLayout.getHeight();
                        buttonsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        textLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        textHeight = textLayout.getHeight();
                        textLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        enterLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // enterHeight is taken while the panel is still laid out, then the panel
                        // is hidden so it starts closed and renew can expand it to a known size.
                        enterHeight = enterLayout.getHeight();
                        identInput.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        enterLayout.setVisibility(View.GONE);
                    }
                });

        identInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,
                                          int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Done action submits. The text is uppercased first, and the
                // keyboard is hidden from whatever view has focus even when submitIdent keeps the
                // screen open after a rejection.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitIdent(identInput.getText().toString().toUpperCase(), 2);
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Returning true marks the Done action as consumed.
                    handled = true;
                }
                return handled;
            }
        });

        formatToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between a numeric keyboard and an all-caps text keyboard; any input
                // type other than plain number switches to numeric.
                if(identInput.getInputType() == InputType.TYPE_CLASS_NUMBER){
                    identInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                } else {
                    identInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return barcodeScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeScanner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeScanner.resume();
    }

    public void renew(View view){
        // The first press opens the panel; a press while entering submits the typed text.
        if(!entering) {
            formatToggle.setVisibility(View.VISIBLE);
            enterLayout.setVisibility(View.VISIBLE);
            // Worked example: enterHeight 150, buttonsHeight 200, textHeight 100 and dpToPx(15) =
            // 30 give 480.
            targetHeight = enterHeight + buttonsHeight + textHeight + dpToPx(15);
            // Expands from the height of the button and text rows to targetHeight, the reverse of
            // the pair onBackPressed uses.
            heightAnimation.setDimensions(screenWidth, buttonsHeight + textHeight, screenWidth, targetHeight);
            elementsLayout.startAnimation(heightAnimation);
            // Focus goes to the field now; the keyboard appears only after the animation ends,
            // through animationListener.
            identInput.requestFocus();
            confirmButtonImage.setImageResource(R.drawable.ic_done);
            confirmButtonText.setText(getResources().getText(R.string.enter_ident_number1));
            entering = true;
        } else {
            submitIdent(identInput.getText().toString().toUpperCase(), 2);
        }
    }
}
