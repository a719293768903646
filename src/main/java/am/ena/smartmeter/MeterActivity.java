/*
 * Drives the screen where the readings and photos of one meter task are entered, or shown again in
 * view-only mode. onCreate reads the intent extras, inserts a new Tasks row on the new-subscriber
 * path, then loads either the stored Action, Indications and Pics rows or eight placeholders,
 * themes the screen by task type and builds one Reading per label for ReadingAdapter. The floating
 * button validates the rows and writes one Action row plus Indications and Pics rows keyed to the
 * new action id, then finishes with a result code. Back and Up share the hasData and
 * showDiscardDialog logic and delete a Tasks row this screen created. Static fields expose the
 * latest screen and its ident to other code.
 */
package am.ena.smartmeter;

import am.ena.model.Meter;
import am.ena.model.Reading;
import am.ena.model.ReadingAdapter;
import am.ena.utils.AppLog;
import am.ena.utils.Crypto;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MeterActivity extends AppCompatActivity implements ReadingAdapter.OnSubmitListener {

    /**
     * Set in onCreate and never cleared, so getInstance returns the most recently created screen,
     * which need not still be on screen.
     */
    private static MeterActivity instance;

    private final String tag = getClass().getSimpleName();

    private EditText commentField;
    private FloatingActionButton fab;
    private ListView listView;
    private RelativeLayout rootLayout;
    private Toolbar toolbar;

    private ReadingAdapter adapter;
    private ArrayList<Reading> items;

    /**
     * Tasks row for ownerId in edit mode; in view mode it is the task that owns the Action row
     * whose id is ownerId.
     */
    private Meter task;

    /**
     * True only after onCreate inserted a new Tasks row; leaving without saving deletes that row
     * again.
     */
    private boolean created;
    /**
     * When true, validation checks photos only and ignores the entered values.
     */
    private boolean onlyPics;
    private boolean viewOnly;

    private int taskType;
    private int actionType;

    /**
     * Holds a Tasks id in edit mode but an Action id in view mode; on the new-subscriber path it
     * is replaced by the id of the inserted Tasks row.
     */
    private int ownerId;

    /**
     * Raw "newValue" extra: "true" sets onlyPics on the new-subscriber path and "new" selects
     * result code 10011 on save.
     */
    private String newValue;
    /**
     * Static, so it is shared by every instance and read by isCurrentIdent without a screen
     * reference.
     */
    private static String identId;


    public static MeterActivity getInstance(){
        return instance;
    }


    /**
     * X and y are scaled by separate factors, so the aspect ratio is not kept: a 1000 by 500
     * bitmap scaled to 498 by 498 uses scaleX 0.498 and scaleY 0.996, and a new bitmap is returned
     * without filtering.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleX = (float) newWidth / width;
        float scaleY = (float) newHeight / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

        if (bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }


    /**
     * The button starts hidden, at zero scale and fully transparent. The listener removes itself
     * on the first pre-draw so it fires only once, and fab.show() is called 700 ms later. Returning
     * true lets that frame draw.
     */
    private static void showFabAnimated(final FloatingActionButton fab) {
        fab.setVisibility(View.INVISIBLE);
        fab.setScaleX(0f);
        fab.setScaleY(0f);
        fab.setAlpha(0f);
        fab.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        fab.getViewTreeObserver().removeOnPreDrawListener(this);
                        fab.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                fab.show();
                            }
                        }, 700);
                        return true;
                    }
                });
    }


    // Compares the raw pixel data of both bitmaps.
    private boolean sameBitmap(Bitmap bitmap, Bitmap bitmap1) {
        // Each buffer is sized height times rowBytes, the amount copyPixelsToBuffer writes;
        // bitmaps of different size or row layout give arrays of different length and compare
        // unequal.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
        bitmap.copyPixelsToBuffer(buffer);
        ByteBuffer buffer1 = ByteBuffer.allocate(bitmap1.getHeight() * bitmap1.getRowBytes());
        bitmap1.copyPixelsToBuffer(buffer1);
        return Arrays.equals(buffer.array(), buffer1.array());
    }


    /**
     * Throws NullPointerException for a null ident and returns false while identId is still null.
     */
    public static boolean isCurrentIdent(String ident) {
        return ident.equals(identId);
    }


    /**
     * Every photo stored through setPhoto ends up 498 by 498 pixels.
     */
    private Bitmap resizeBitmap(Bitmap bitmap) {
        return scaleBitmap(bitmap, 498, 498);
    }


    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbarApp);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        listView = (ListView) findViewById(R.id.list_output);
        commentField = (EditText) findViewById(R.id.editComment);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
    }


    /**
     * Draws the bitmap onto an ARGB_8888 copy through a saturation-0 colour filter, then scales
     * the gray copy to 386 by 386.
     */
    private Bitmap toGrayscale(Bitmap bitmap) {
        int height = bitmap.getHeight();
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap2);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0f);
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixColorFilter);
        canvas.drawBitmap(bitmap, 0f, 0f, paint);
        return scaleBitmap(bitmap2, 386, 386);
    }


    /**
     * Refreshes items from the adapter, then checks rows in order: a row fails when, outside
     * photo-only mode, its value is empty or only spaces, or when its image matches the
     * placeholder pixel for pixel. The loop stops at the first failing row, and an empty list is
     * valid.
     */
    private boolean validateFields() {
        items.clear();
        items.addAll(adapter.getReadings());
        boolean valid = true;
        for (int i = 0; i != items.size(); i++) {
            if (onlyPics) {
                AppLog.debug(tag, "onlyPics is true");
            } else {
                AppLog.debug(tag, "onlyPics is false");
            }
            if (!onlyPics && (items.get(i).getValue().isEmpty() || items.get(i).getValue().replace(" ", "").isEmpty())) {
                valid = false;
            }
            // A row still showing the placeholder image has no photo yet.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_barcode_2);
            if (sameBitmap(items.get(i).getImage(), bitmap)) {
                valid = false;
            }
            if (!valid) {
                break;
            }
            bitmap.recycle();
        }
        return valid;
    }


    /**
     * The inverse test used before leaving: true as soon as any row has a non-empty value (spaces
     * count) or an image that differs from the placeholder, false for an empty list.
     */
    private boolean hasData() {
        items.clear();
        items.addAll(adapter.getReadings());
        boolean valid = false;
        for (int i = 0; i != items.size(); i++) {
            if (!items.get(i).getValue().isEmpty()) {
                valid = true;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_barcode_2);
            if (!sameBitmap(items.get(i).getImage(), bitmap)) {
                valid = true;
            }
            if (valid) {
                break;
            }
            bitmap.recycle();
        }
        return valid;
    }


    /**
     * The positive button only dismisses the dialog and keeps the screen; the negative button
     * drops any Tasks row this screen created, returns RESULT_OK and finishes with the drop-in
     * animation.
     */
    private void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Զգուշացում");
        builder.setMessage(
                "Պատուհանում կան լրացված տվյալներ։" +
                        " Դուրս գալու դեպքում դրանք կկորցվեն։ \n\n Դուրս գա՞լ");
        builder.setPositiveButton("Ոչ", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Այո", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the Tasks row inserted on the new-subscriber path so leaving without
                // saving leaves no half-made task behind.
                if (created) {
                    MyApp.database.deleteById("Tasks", ownerId);
                }
                setResult(RESULT_OK, new Intent());
                finish();
                overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }


    /**
     * Called by ReadingAdapter when a row is submitted; scrolls so the following row comes into
     * view.
     */
    @Override
    public void onSubmit(int position) {
        listView.setSelection(position + 1);
    }


    /**
     * Writes the resized photo into the adapter's selected row, then pushes the list back and
     * redraws; items must already be filled by onCreate and the selected position must be inside
     * it.
     */
    public void setPhoto(Bitmap bitmap) {
        items.get(adapter.getSelectedPosition()).setImage(resizeBitmap(bitmap));
        adapter.setReadings(items);
        adapter.notifyDataSetChanged();
    }


    /**
     * Same as above but for an explicit row; position must be a valid index into items.
     */
    public void setPhoto(Bitmap bitmap, int position) {
        items.get(position).setImage(resizeBitmap(bitmap));
        adapter.setReadings(items);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onBackPressed() {
        // Mirrors the Up handling: view-only screens and screens with nothing entered leave at
        // once with RESULT_OK, after deleting a Tasks row this screen created.
        if (!viewOnly && hasData()) {
            showDiscardDialog();
        } else {
            if (created) {
                MyApp.database.deleteById("Tasks", ownerId);
            }
            setResult(RESULT_OK, new Intent());
            super.onBackPressed();
            overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;

        // Only on API 19 exactly, the status and navigation bars are tinted with colorPrimaryDark.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
            com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setTintColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        // Empty defaults; view mode replaces them with stored rows and edit mode fills eight
        // placeholder images and eight encrypted empty values.
        List<Bitmap> oldBitmaps = new ArrayList<>();
        List<String> oldValues = new ArrayList<>();
        Map<String, String> oldData = new HashMap<>();

        viewOnly = getIntent().getBooleanExtra("View", false);
        ownerId = getIntent().getIntExtra("Id", -1);
        newValue = getIntent().getStringExtra("newValue");
        actionType = getIntent().getIntExtra("actionType", -1);

        // Counts earlier Action rows for the incoming ownerId plus one: two earlier actions give
        // 3. It is computed before the new-subscriber branch replaces ownerId.
        final int retryNumber = MyApp.database.queryInt("SELECT COUNT(*) FROM Action WHERE OwnerID = " + ownerId) + 1;

        // Owner id 10001 from the caller marks a new subscriber: the put calls set the columns of
        // a new Tasks row, and the id returned by insert becomes ownerId.
        if (ownerId == 10001) {
            AppLog.debug(tag, "add new subscriber");
            AppLog.debug(tag, "new value = " + newValue);
            int newMeterType = getIntent().getIntExtra("meterType", -1);
            identId = getIntent().getStringExtra("identId");
            // newValue must be non-null here; "true" makes the task photo-only.
            onlyPics = newValue.equals("true");
            if (onlyPics) {
                AppLog.debug(tag, "onlyPics is true");
            } else {
                AppLog.debug(tag, "onlyPics is false");
            }
            SimpleDateFormat userDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Action type 1 stores the ident as Meter_id and type 2 as Hamar; any other type
            // stores neither.
            if (actionType == 1) {
                MyApp.database.putString("Meter_id", identId);
            } else if (actionType == 2) {
                MyApp.database.putString("Hamar", identId);
            }
            MyApp.database.putString("AddressFull", "");
            MyApp.database.putString("FullName", "Նոր բաժանորդ");
            MyApp.database.putString("DateTime", userDateTime.format(Calendar.getInstance().getTime()));
            MyApp.database.putInt("MeterReadCount", newMeterType);
            // A new meter defaults to 7 digits before the dot and 3 after.
            MyApp.database.putInt("BeforeDot", 7);
            MyApp.database.putInt("AfterDot", 3);
            MyApp.database.putInt("Marshrut_Id", -1);
            MyApp.database.putString("MarshrutName", "");
            MyApp.database.putInt("WhatDo", getIntent().getIntExtra("taskType", -1));
            MyApp.database.putInt("Status", 1);
            ownerId = MyApp.database.insert("Tasks");
            AppLog.debug(tag, "nOwnerId = " + ownerId);
            created = true;
        }

        String[] names = new String[0];
        int meterType;

        if (viewOnly) {
            AppLog.debug(tag, "nOwnerID = " + ownerId);
            // In view mode ownerId is an Action id, so the task is found through that action's
            // OwnerID, and the values and pictures are read from the rows linked to it, up to
            // eight columns each.
            task = MyApp.database.getMeter(String.format(Locale.getDefault(), "Select * FROM Tasks WHERE ID IN (SELECT OwnerID FROM Action WHERE ID = %d)", ownerId));
            oldData = MyApp.database.queryToMap("Select * FROM Action WHERE ID =" + ownerId);
            oldValues = MyApp.database.queryColumnStrings("Select Indication1, Indication2, Indication3, Indication4, Indication5, Indication6, Indication7, Indication8 FROM Indications WHERE OwnerID =" + ownerId);
            oldBitmaps = MyApp.database.queryBitmaps("Select image1, image2, image3, image4, image5, image6, image7, image8 FROM Pics WHERE OwnerID =" + ownerId);
            identId = task.getIdentId();
            meterType = task.getReadCount();
            // Task and action types come from the stored Action row and override the extras;
            // Integer.valueOf throws if either column is missing.
            taskType = Integer.valueOf(oldData.get("TaskType"));
            actionType = Integer.valueOf(oldData.get("ActionType"));
        } else {
            task = MyApp.database.getMeter(String.format(Locale.getDefault(), "Select * FROM Tasks WHERE ID = %d", ownerId));
            identId = getIntent().getStringExtra("identId");
            meterType = getIntent().getIntExtra("meterType", -1);
            taskType = getIntent().getIntExtra("taskType", -1);
            actionType = getIntent().getIntExtra("actionType", -1);
            // Photo-only mode comes from the task unless the new-subscriber branch already set it
            // from newValue.
            if (!created)
                onlyPics = task.isOnlyPict();
            // A caller task type of 1 gives way to the task's own type when that is positive.
            if (taskType == 1) {
                taskType = task.getTaskType() > 0 ? task.getTaskType() : taskType;
            }
            // Eight slots are filled whatever the meter type, enough for the largest label set,
            // and empty values are stored encrypted so the decrypt below handles both modes alike.
            for (int i = 0; i != 8; i++) {
                oldBitmaps.add(
                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_barcode_2));
                try {
                    AppLog.debug(tag, "*** ");
                    oldValues.add(Crypto.encrypt(MyApp.settings.getImei(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The theme must be set before setContentView to take effect; other task types keep the
        // default theme.
        switch (taskType) {
            case 1:
                MeterActivity.this.setTheme(R.style.AppTheme);
                break;
            case 2:
                MeterActivity.this.setTheme(R.style.AppTheme_Green);
                break;
            case 3:
                MeterActivity.this.setTheme(R.style.AppTheme_Red);
                break;
        }

        MeterActivity.this.setContentView(R.layout.activity_meter);
        bindViews();
        showFabAnimated(fab);

        switch (taskType) {
            case 1:
                rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                break;
            case 2:
                rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryGreen));
                break;
            case 3:
                rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));
                break;
            default:
                break;
        }

        items = new ArrayList<>();

        AppLog.debug(tag, "meterType = " + meterType);

        // The meter type picks the label array, and its length sets the number of rows; any other
        // type gives no rows and an empty list.
        switch (meterType) {
            case 1:
                names = this.getResources().getStringArray(R.array.meterType1);
                break;
            case 2:
                names = this.getResources().getStringArray(R.array.meterType2);
                break;
            case 4:
                names = this.getResources().getStringArray(R.array.meterType4);
                break;
            case 6:
                names = this.getResources().getStringArray(R.array.meterType6);
                break;
            case 8:
                names = this.getResources().getStringArray(R.array.meterType8);
                break;
            default:
                break;
        }

        // An exception for one row, such as fewer stored values than labels, is caught and skips
        // only that row.
        for (int i = 0; i != names.length; i++) {
            try {
                int afterDot = task.getAfterDot();
                int readingType;
                int beforeDot = task.getBeforeDot();

                // Meters with 4 and 8 readings use the second reading type for their second half.
                if (meterType == 4) {
                    // For type 4, rows 0 and 1 get 10002 and rows 2 and 3 get 10003; for type 8,
                    // rows 0 to 3 get 10002 and rows 4 to 7 get 10003.
                    readingType = i == 2 || i == 3 ? 10003 : 10002;
                } else if (meterType == 8) {
                    readingType = i == 4 || i == 5 || i == 6 || i == 7 ? 10003 : 10002;
                } else {
                    readingType = 10002;
                }

                items.add(new Reading(
                        names[i],
                        Crypto.decrypt(MyApp.settings.getImei(), oldValues.get(i)),
                        oldBitmaps.get(i),
                        readingType,
                        beforeDot,
                        afterDot

                ));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The adapter receives the same items list that setPhoto edits.
        adapter = new ReadingAdapter(MeterActivity.this, items, actionType, viewOnly, onlyPics);

        listView.setAdapter(adapter);

        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        assert supportActionBar != null;
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle("Տվյալների մուտքագրում");
        supportActionBar.setSubtitle("Լրացնել տվյալները");

        if (viewOnly) {
            // View mode restores the saved comment from the Action row.
            commentField.setText(oldData.get("Comments"));
        }

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In view-only mode the button just closes the screen and sets no result.
                if (viewOnly) {
                    MeterActivity.this.finish();
                    MeterActivity.this.overridePendingTransition(R.anim.fadein,
                            R.anim.push_down_out);
                } else if (validateFields()) {
                    SimpleDateFormat userDateTime = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    ArrayList<Reading> data = new ArrayList<>();
                    data.addAll(adapter.getReadings());

                    // Fills one Action row for the task with a fresh UUID, the current time,
                    // status 2, the retry number and the comment.
                    MyApp.database.putInt("OwnerID", ownerId);
                    MyApp.database.putString("UUID", UUID.randomUUID().toString());
                    MyApp.database.putString("DateTime", userDateTime.format(Calendar.getInstance().getTime()));
                    MyApp.database.putInt("ActionType", actionType);
                    MyApp.database.putInt("TaskType", taskType);
                    MyApp.database.putInt("RetryNumber", retryNumber);
                    MyApp.database.putString("Comments", commentField.getText().toString());
                    MyApp.database.putInt("Status", 2);

                    // The new action id becomes the OwnerID of the Indications and Pics rows,
                    // which store row i in columns Indication(i+1) and image(i+1); a value whose
                    // encryption fails leaves its column unset.
                    int nActionId = MyApp.database.insert("Action");

                    MyApp.database.putInt("OwnerID", nActionId);
                    for (int i = 0; i != data.size(); i++) {
                        try {
                            MyApp.database.putString("Indication" + (i + 1), Crypto.encrypt(MyApp.settings.getImei(), data.get(i).getValue()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    MyApp.database.insert("Indications");
                    MyApp.database.putInt("OwnerID", nActionId);
                    for (int i = 0; i != data.size(); i++) {
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        // Each photo is stored as a JPEG at quality 30.
                        data.get(i).getImage().compress(Bitmap.CompressFormat.JPEG, 30, byteStream);
                        MyApp.database.putBlob("image" + (i + 1), byteStream.toByteArray());
                    }
                    MyApp.database.insert("Pics");

                    Intent returnIntent = new Intent();

                    // Result codes tell the caller what happened. 10012 means a new subscriber
                    // task, 10011 means newValue was "new" and the old status is returned as
                    // oldType, and 10010 covers everything else. Outside the new-subscriber path,
                    // newValue must not be null.
                    if (created) {
                        returnIntent.putExtra("ID", ownerId);
                        MeterActivity.this.setResult(10012, returnIntent);
                    } else if (newValue.equals("new")) {
                        returnIntent.putExtra("oldType", task.getStatus());
                        returnIntent.putExtra("ID", ownerId);
                        MeterActivity.this.setResult(10011, returnIntent);
                    } else {
                        returnIntent.putExtra("ID", ownerId);
                        MeterActivity.this.setResult(10010, returnIntent);
                    }

                    MeterActivity.this.finish();
                    MeterActivity.this.overridePendingTransition(R.anim.fadein,
                            R.anim.push_down_out);
                } else {
                    Toast.makeText(
                            MeterActivity.this,
                            MeterActivity.this.getResources().getString(
                                    R.string.empty_values), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.meter_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!viewOnly && hasData()) {
                    showDiscardDialog();
                } else {
                    if (created) {
                        MyApp.database.deleteById("Tasks", ownerId);
                    }
                    NavUtils.navigateUpFromSameTask(MeterActivity.this);
                    MeterActivity.this.overridePendingTransition(R.anim.fadein, R.anim.exit_slideout);
                }
                break;
            case R.id.info:
                Intent intent = new Intent(MeterActivity.this, ActivityReportInfo.class);
                intent.putExtra("class", task);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
