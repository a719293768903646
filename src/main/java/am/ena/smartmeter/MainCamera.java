/*
 * Runs a portrait camera screen that captures one photo for MeterActivity. The camera is opened in
 * onResume and released in onPause, and the surface callbacks start the preview. Pressing done
 * starts autofocus, and a successful focus takes a JPEG. The picture is cropped to its centre
 * square, scaled and rotated, then shown in barcodePreview while elementsLayout animates taller. A
 * second done hands that bitmap and the intent's position to MeterActivity and finishes, while
 * renew discards it. The flags captured, readyToCapture and donePressed gate which step a tap or
 * callback may run.
 */
package am.ena.smartmeter;

import am.ena.utils.AppLog;
import am.ena.utils.HeightAnimation;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class MainCamera extends Activity
    implements Camera.AutoFocusCallback, Camera.PictureCallback, Camera.PreviewCallback,
        SurfaceHolder.Callback, View.OnClickListener, Animation.AnimationListener {
    private final String tag = getClass().getSimpleName();

    /**
     * buttonsHeight and textHeight are measured once after the first layout, and targetHeight
     * keeps the expanded height so renew can animate back from it.
     */
    private int screenWidth,
                buttonsHeight = 0,
                textHeight = 0,
                targetHeight,
                position;

    private SurfaceView surfaceView;
    private ImageView barcodePreview, doneImage;
    private LinearLayout elementsLayout, buttonsLayout, textLayout;
    private RelativeLayout relativeLayout;
    private TextView doneText;
    private HeightAnimation animation;
    private Camera camera;
    /**
     * readyToCapture is true only while a preview is running, donePressed blocks repeat taps
     * during focus, and captured means barcodePreview holds a taken photo.
     */
    private boolean captured, readyToCapture = false, donePressed;
    private View topPanel, bottomPanel;

    /**
     * Expects a landscape source, since the square side is the source height. For example,
     * 1920x1080 gives cropX 960-540=420 and a 1080x1080 crop, which is scaled to the target size
     * and turned 90 degrees for portrait. The source bitmap is recycled, so callers must not use
     * it afterwards.
     */
    private Bitmap cropAndScale (Bitmap sourceBitmap, int targetWidthPixels, int targetHeightPixels) {
        int sourceWidth  = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();
        int cropX = sourceWidth / 2 - sourceHeight / 2;

        Bitmap croppedBitmap = Bitmap.createBitmap(sourceBitmap, cropX, 0, sourceHeight, sourceHeight);
        sourceBitmap.recycle();

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, targetWidthPixels, targetHeightPixels, false);
        croppedBitmap.recycle();

        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, targetWidthPixels, targetHeightPixels, matrix, true);
        scaledBitmap.recycle();

        return rotatedBitmap;
    }

    private void findViews () {
        barcodePreview = (ImageView) findViewById(R.id.barcodePreview);

        elementsLayout = (LinearLayout) findViewById(R.id.elementsLayout);
        topPanel = findViewById(R.id.top_panel);
        bottomPanel = findViewById(R.id.bottom_panel);
        buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
        textLayout = (LinearLayout) findViewById(R.id.textLayout);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        surfaceView = (SurfaceView) findViewById(R.id.SurfaceView01);

        doneImage = (ImageView) findViewById(R.id.imageDone);
        doneText = (TextView) findViewById(R.id.textDone);
    }

    /**
     * Acts only on devices that report a flash. Any exception, including one from a released
     * camera, is caught and shown as a toast. The preview is restarted after the parameters
     * change.
     */
    private void flashOn(){
        try{
            if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                camera.startPreview();
            }
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getBaseContext(),"Exception flashLightOn()",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors flashOn but sets the flash mode to off.
     */
    private void flashOff(){
        try{
            if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                camera.startPreview();
            }
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getBaseContext(),"Exception flashLightOff",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs right after takePicture. Clearing donePressed and readyToCapture makes done ignored
     * until onPictureTaken restarts the preview. The shutter sound's player releases itself when
     * playback completes.
     */
    private void showScanDone () {
        doneText.setText(getResources().getText(R.string.scan_done));
        doneImage.setImageResource(R.drawable.ic_done);
        donePressed = false;
        readyToCapture = false;
        doneImage.clearColorFilter();
        doneText.setTextColor(getResources().getColor(R.color.white));
        MediaPlayer player = MediaPlayer.create(this, R.raw.fotospusk);
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    public void delete (View view) {
        finish();
        overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
    }

    /**
     * With no photo, this starts the focus-then-capture chain. With a photo, it delivers the photo
     * instead.
     */
    public void done (View view) {
        // Done is ignored while the preview is stopped, as it is while a picture is being taken.
        if (!donePressed && readyToCapture) {
            if (!captured) {
                donePressed = true;
                doneImage.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                doneText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                camera.autoFocus(this);
            } else {
                if (((BitmapDrawable) barcodePreview.getDrawable()).getBitmap() != null) {
                    // The bitmap goes to MeterActivity together with the list position from the
                    // intent, which is -1 if none was given.
                    MeterActivity.getInstance().setPhoto(((BitmapDrawable) barcodePreview.getDrawable()).getBitmap(), position);
                    finish();
                    overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
                }
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Fires after both animations. The preview image is hidden only after a renew collapse,
        // because onPictureTaken sets captured before its expand animation ends.
        if (!captured) barcodePreview.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAutoFocus (boolean success, Camera camera) {
        // takePicture is given only the JPEG callback, which is this activity's onPictureTaken.
        if (success && donePressed && readyToCapture) {
            camera.takePicture(null, null, null, this);
            showScanDone();
        } else {
            // Any other outcome asks the activity's current camera to focus again, so focusing
            // repeats until a success with both flags set.
            this.camera.autoFocus(this);
        }
    }

    @Override
    public void onClick (View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        findViews();

        // The caller supplies the position, and -1 marks that it is missing.
        position = getIntent().getIntExtra("position", -1);
        AppLog.error(tag, "*** " + position);

        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        captured = false;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        animation = new HeightAnimation(elementsLayout);
        animation.setDuration(600);
        animation.setAnimationListener(this);

        // Each global-layout listener reads one size after the first layout pass and then removes
        // itself, so the heights are recorded only once.
        buttonsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                buttonsHeight = buttonsLayout.getHeight();
                buttonsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        textLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textHeight = textLayout.getHeight();
                textLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The top and bottom panels each take half of the leftover height, leaving a
                // square frame as wide as the layout in the middle. For example, 1700 high and
                // 1080 wide gives 310 per panel.
                int screenHeight = relativeLayout.getHeight();
                int cameraFrameSize = relativeLayout.getWidth();
                relativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topPanel.getLayoutParams();
                layoutParams.height = (screenHeight - cameraFrameSize) / 2;
                topPanel.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
                layoutParams.height = (screenHeight - cameraFrameSize) / 2;
                bottomPanel.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Volume up turns the torch on and volume down turns it off. Every key press returns true.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            flashOn();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            flashOff();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The preview callback is cleared before stopping and releasing. Setting camera to
            // null makes onPictureTaken and surfaceChanged skip their preview restart.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPictureTaken (byte[] data, Camera camera)
    {
        try {
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            // If the JPEG cannot be decoded, the preview is restarted and done is enabled again
            // without showing anything.
            if (bmp == null) {
                camera.startPreview();
                readyToCapture = true;
                return;
            }

            barcodePreview.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) barcodePreview.getLayoutParams();
            // The preview area is sized to the screen width so the square image fills it.
            layoutParams.height = screenWidth;
            layoutParams.weight = screenWidth;
            layoutParams.setMargins(20, 20, 10, 20);
            barcodePreview.setLayoutParams(layoutParams);

            if (bmp != null) {
                barcodePreview.setImageBitmap(cropAndScale(bmp, 498, 498));
            } else {
                AppLog.error(tag, "bitmap is null");
            }
            // The expanded height is the square preview plus the measured buttons and text rows.
            // For example, 1080 + 200 + 100 gives 1380.
            targetHeight = screenWidth + buttonsHeight + textHeight;
            animation.setDimensions(screenWidth / 2, 0, screenWidth, targetHeight);
            elementsLayout.startAnimation(animation);
            captured = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after an exception above, so the preview comes back and done works again
        // whenever the camera is still open.
        if (camera != null) {
            camera.startPreview();
            readyToCapture = true;
        }
    }

    @Override
    public void onPreviewFrame (byte[] data, Camera camera) { }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open opens the first back-facing camera and may return null if there is none.
        camera = Camera.open();
        if (camera != null) {
            List<String> focusModes = camera.getParameters().getSupportedFocusModes();
            if ((focusModes != null) && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {

            }
        }
    }

    public void renew (View view) {
        // Does nothing unless a photo is shown. It animates the layout back to the buttons and
        // text height and restores the take-photo label and icon. Clearing captured lets
        // onAnimationEnd hide the preview.
        if (captured) {
            animation.setDimensions(screenWidth, targetHeight, screenWidth, buttonsHeight + textHeight);
            elementsLayout.startAnimation(animation);
            barcodePreview.setImageResource(android.R.color.transparent);
            doneText.setText(getResources().getText(R.string.scan_take));
            doneImage.setImageResource(R.drawable.ic_camera_enhance);
            captured = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each surface change restarts the preview and allows done again.
        if (camera != null) {
            camera.startPreview();
            readyToCapture = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Attaches the preview to this surface and registers the empty per-frame callback.
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int surfaceWidth = surfaceView.getWidth();
        int surfaceHeight = surfaceView.getHeight();

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();

        // portrait
        camera.setDisplayOrientation(90);

        // Sets the layout params to the surface's current measured size.
        layoutParams.height = surfaceHeight;
        layoutParams.width = surfaceWidth;
        surfaceView.setLayoutParams(layoutParams);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the preview. The camera itself is released in onPause.
        if (camera != null)
            camera.stopPreview();
    }
}
