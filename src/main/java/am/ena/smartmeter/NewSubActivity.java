/*
 * Collects one new subscriber record and inserts it into the NewSub table through MyApp.database.
 * The record holds a scanned barcode image, its decoded text, a meter serial and a comment.
 * Tapping the image starts a ZXing scan. Through the static instance, outside code can reach the
 * live screen and fill it with setBarcodeBitmap and setQrCodeText. Whether the form counts as
 * filled is decided only by comparing the image view's pixels with the placeholder drawable. That
 * one check controls saving from the FAB and the confirm-before-leaving dialog on back and up.
 */
package am.ena.smartmeter;

import am.ena.utils.ContinuousCaptureNewActivity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity for registering a new subscriber's QR code and adding it to the database.
 */
public class NewSubActivity extends AppCompatActivity
{
    private EditText meterSerialEdit;
    private EditText qrCodeEdit;
    private EditText commentEdit;

    private ImageView barcodeImage, serialToggle, commentToggle;

    private Toolbar toolbar;
    private FloatingActionButton fab;

    private static NewSubActivity instance;

    public static NewSubActivity getInstance()
    {
        return instance;
    }

    /**
     * Scales to exactly newWidth by newHeight with separate factors, so the aspect ratio is not
     * kept. For a 996x747 source and a 498x498 target, scaleWidth is 0.5 and scaleHeight is about
     * 0.667. The source is recycled whenever createBitmap returns a new object, so a caller must
     * treat the bitmap it passed in as gone.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The cast comes before the division because integer division would give 0 for any shrink,
        // for example 498 / 996.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // An immutable bitmap already at the target size comes back as it is and stays in use.
        if (resizedBitmap != bitmap)
            bitmap.recycle();
        return resizedBitmap;
    }
    
    /**
     * Fixes the on-screen barcode at 498x498. A 640x480 capture is stretched by about 0.778
     * horizontally and 1.0375 vertically.
     */
    private Bitmap scaleForPreview(Bitmap bitmap)
    {
        return scaleBitmap(bitmap, 498, 498);
    }

    /**
     * Hides the FAB at zero scale and alpha, then waits for the first pre-draw. The listener
     * removes itself so it runs only once. After 700 ms it calls fab.show(). Returning true lets the
     * current frame draw.
     */
    private static void animateFabIn(FloatingActionButton fab)
    {
        fab.setVisibility(View.INVISIBLE);
        fab.setScaleX(0f);
        fab.setScaleY(0f);
        fab.setAlpha(0f);
        fab.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                fab.getViewTreeObserver().removeOnPreDrawListener(this);
                fab.postDelayed(new Runnable()
                { @Override public void run() { fab.show(); } }, 700);
                return true;
            }
        });
    } 
    
    /**
     * Blocks focus, cursor and key input, so the user cannot type into the field. Its text changes
     * only through setText calls such as setQrCodeText.
     */
    private void makeReadOnly(EditText editText)
    {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }
    
    /**
     * The passed bitmap may be recycled by scaleBitmap, so callers must not reuse it after this
     * call. Once the image is set it no longer matches the placeholder, which lets the FAB accept
     * the form.
     */
    public void setBarcodeBitmap(Bitmap bitmap)
    {
        barcodeImage.setImageBitmap(scaleForPreview(bitmap));
    }

    /**
     * Compares raw pixel memory byte for byte. Each buffer is sized at height times row bytes,
     * which is exactly what copyPixelsToBuffer writes. Bitmaps of different sizes, pixel configs
     * or strides therefore give arrays that differ and count as unequal.
     */
    private boolean samePixels(Bitmap bitmap1, Bitmap bitmap2)
    {
        ByteBuffer buffer1 = ByteBuffer.allocate(bitmap1.getHeight() * bitmap1.getRowBytes());
        bitmap1.copyPixelsToBuffer(buffer1);

        ByteBuffer buffer2 = ByteBuffer.allocate(bitmap2.getHeight() * bitmap2.getRowBytes());
        bitmap2.copyPixelsToBuffer(buffer2);

        return Arrays.equals(buffer1.array(), buffer2.array());
    }
    
    /**
     * Returns true once the view shows anything other than the placeholder. The placeholder is
     * decoded fresh on each call and recycled right after the comparison, while the view's own
     * bitmap is left alone. The cast requires the view to hold a BitmapDrawable.
     */
    private boolean hasBarcodeChanges()
    {
        Bitmap deviceBitmap = ((BitmapDrawable) barcodeImage.getDrawable()).getBitmap();
        
        Bitmap dummyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_barcode_2);
        boolean pixelsEqual = samePixels(deviceBitmap, dummyBitmap);
        dummyBitmap.recycle();

        return !pixelsEqual;
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. Every
     * later step in onCreate uses these fields.
     */
    private void bindViews()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbarApp);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        commentEdit = (EditText) findViewById(R.id.editComment);
        qrCodeEdit = (EditText) findViewById(R.id.editQrCode);
        meterSerialEdit = (EditText) findViewById(R.id.editMeterSerial);
        
        barcodeImage = (ImageView) findViewById(R.id.imageView);
        serialToggle = (ImageView) findViewById(R.id.imageView1);
        commentToggle = (ImageView) findViewById(R.id.imageView2);
    }
    
    /**
     * Same pixel test as hasBarcodeChanges. This one gates saving from the FAB, while the other
     * gates leaving the screen.
     */
    private boolean isBarcodeModified()
    {
        Bitmap deviceBitmap = ((BitmapDrawable) barcodeImage.getDrawable()).getBitmap();
        
        Bitmap dummyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_barcode_2);
        boolean pixelsEqual = samePixels(deviceBitmap, dummyBitmap);
        dummyBitmap.recycle();

        return !pixelsEqual;
    }
    
    /**
     * Shown when the user tries to leave after a barcode was captured. The positive button only
     * dismisses and keeps the screen. The negative button finishes with the drop-in/drop-out
     * transition and discards the entered data.
     */
    private void showExitDialog()
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Զգուշացում");
        builder.setMessage("Պատուհանում կան լրացված տվյալներ։ Դուրս գալու դեպքում դրանք կկորցվեն։ \n\n Դուրս գա՞լ");
        builder.setPositiveButton("Ոչ", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Այո", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                finish();
                overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
            }
        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        // getWindow is usable once create has built the dialog, so the gravity is set between
        // create and show.
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    @Override
    public void onBackPressed()
    {
        // Only the barcode image is checked, so a typed serial or comment alone leaves without
        // asking.
        if (hasBarcodeChanges())
        {
            showExitDialog();
        } else {

            super.onBackPressed();
            // Placed right after the finish that super.onBackPressed triggers, so this transition
            // replaces the default exit animation.
            overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
        }
    }
    
    /**
     * Names ContinuousCaptureNewActivity as the capture screen. initiateScan() is called last, after
     * every option has been set.
     */
    private void startQrScanner()
    {
        com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
        // Accepts every format the scanner supports, not only QR codes, despite the prompt text.
        scanIntegrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.ALL_CODE_TYPES);
        scanIntegrator.setPrompt("Scan a QR code");
        scanIntegrator.setCameraId(0);
        scanIntegrator.setCaptureActivity(ContinuousCaptureNewActivity.class);
        scanIntegrator.setOrientationLocked(true);
        scanIntegrator.setBeepEnabled(true);
        scanIntegrator.setBarcodeImageEnabled(true);
        scanIntegrator.initiateScan();
    }
    
    /**
     * The only route by which the QR field gets text, because makeReadOnly blocks typing.
     */
    public void setQrCodeText(String text)
    {
        qrCodeEdit.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // instance is set before any view is bound and is never cleared here, so getInstance
        // returns the most recently created screen. Its setters need bindViews to have run first.
        instance = this;
        // Tint the system bars on KitKat.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setTintColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        setContentView(R.layout.activity_newsub);
        
        // Bind UI elements.
        bindViews();

        // Make the QR code field read-only.
        makeReadOnly(qrCodeEdit);
        
        // Load animation for floating action button.
        animateFabIn(fab);
        
        // Set Material ActionBar.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Նոր Բաժանորդ");
        actionBar.setSubtitle("Գրանցել նոր QR կոդ");

        // Tapping the barcode image opens the scanner. Results can come back through getInstance
        // with setBarcodeBitmap and setQrCodeText.
        barcodeImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startQrScanner();
            }
        });

        serialToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Switches between a numeric keyboard and upper-case text. Only an input type
                // exactly equal to TYPE_CLASS_NUMBER counts as numeric. A number type carrying any
                // flag, or any text type, therefore becomes plain numeric on the first tap.
                if (meterSerialEdit.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                    meterSerialEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                } else {
                    meterSerialEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        });

        commentToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same numeric/upper-case toggle as the serial field, applied to the comment
                // field.
                if (commentEdit.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                    commentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                } else {
                    commentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        });
        
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saves only when a scanned image has replaced the placeholder. The serial, QR
                // text and comment may all be empty.
                if (isBarcodeModified()) {
                    // Timestamp down to milliseconds, formatted with the device's default locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // Takes the displayed 498x498 preview, not the full capture. The following
                    // line compresses it to JPEG at quality 30 into outputStream.
                    Bitmap bitmap = ((BitmapDrawable) barcodeImage.getDrawable()).getBitmap();

                    // Store bitmap to database as byte array.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outputStream);

                    // The serial is upper-cased with the default locale. All six values, including
                    // status 0, are put before insert is called with the NewSub table name.
                    MyApp.database.putString("meter_serial", meterSerialEdit.getText().toString().toUpperCase());
                    MyApp.database.putString("qr", qrCodeEdit.getText().toString());
                    MyApp.database.putString("date", sdf.format(Calendar.getInstance().getTime()));
                    MyApp.database.putBlob("image", outputStream.toByteArray());
                    MyApp.database.putString("comment", commentEdit.getText().toString());
                    MyApp.database.putInt("status", 0);
                    MyApp.database.insert("NewSub");
                    // Closes after the insert with a fade/push-down transition instead of the
                    // default one.
                    finish();
                    overridePendingTransition(R.anim.fadein, R.anim.push_down_out);
                } else {
                    // Nothing is stored. A long toast with the empty_values string is shown and
                    // the screen stays open.
                    Toast.makeText(NewSubActivity.this, getResources().getString(R.string.empty_values), Toast.LENGTH_LONG).show();
                }
             }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow uses the same barcode check as back. With no changes it goes to the
                // parent activity through NavUtils, using a fade/slide-out transition.
                if (hasBarcodeChanges()) {
                    showExitDialog();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                    overridePendingTransition(R.anim.fadein, R.anim.exit_slideout);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
