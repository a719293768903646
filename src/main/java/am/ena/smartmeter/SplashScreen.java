/*
 * Shows the login screen that unlocks the app with a password. A submitted password is hashed.
 * When a hash is already stored in MyApp.settings, the hash is compared locally. Otherwise the
 * activity registers itself with MyApp.sqlServer, whose callbacks arrive in the order
 * onConnectionChecked, onDeviceValidated and then onError, before MainActivity opens. Network
 * state arrives through onConnectionStatus while this activity is the NetworkEvents listener;
 * onStop clears that listener and onResume restores it. Static tap counters arm a one-time copy of
 * the local database to or from the app's external files directory on a long press.
 */
package am.ena.smartmeter;

import am.ena.database.SqlServer;
import am.ena.dialog.ErrorDialog;
import am.ena.dialog.NetworkDialog;
import am.ena.utils.AppLog;
import am.ena.utils.Crypto;
import am.ena.utils.DeviceUtils;
import am.ena.utils.NetworkEvents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.security.SignatureException;

public class SplashScreen
        extends Activity
        implements
        ErrorDialog.RetryListener,
        NetworkDialog.NetDialogListener,
        SqlServer.ErrorListener,
        SqlServer.ConnectionListener,
        NetworkEvents.NetworkListener {

    /**
     * Holds the simple class name, used as the log tag and as the screen name sent to analytics.
     */
    private final String tag = this.getClass().getSimpleName();
    private Vibrator vibrator;
    private ImageView appIcon;
    private Animation zoomOutAnimation;
    private LinearLayout formLayout;
    private EditText passwordField;
    private TextView titleText;
    private Typeface titleTypeface;
    private Animation shakeAnimation;
    private ImageView checkButton;
    private ImageView settingsButton;
    private ImageView logoImage;
    /**
     * Set at the end of the onCreate setup; onResume checks it before touching the views.
     */
    private boolean initialized;
    private TextView statusText;
    /**
     * Starts true, so onCreate shows the normal prompt; onResume recomputes it from
     * MyApp.settings.hasAllSettings.
     */
    private boolean credentialsValid = true;
    /**
     * Set in onStop and consumed in onResume to register as network listener again, because onStop
     * detaches it.
     */
    private boolean resumePending = false;

    /**
     * These are static, so the tap sequence and the armed flag survive the activity being
     * recreated within the same process.
     */
    private static int tapCount = 0;
    private static long lastTapTime;
    private static boolean dbTransferEnabled;
    /**
     * Holds the SHA-1 of the last submitted password. If hashing throws, it stays empty or keeps
     * the previous value.
     */
    private String enteredSignature = "";

    private void animateView(View view) {
        view.startAnimation(zoomOutAnimation);
    }

    private void lockInput(EditText view) {
        view.setEnabled(false);
        view.setCursorVisible(false);
    }

    private void submitPassword(String s) {
        // Blank or all-space input, such as "   ", is rejected locally: the field shakes, is
        // cleared and the phone vibrates for 500 ms, with no hashing and no server contact.
        if (s.replace(" ", "").length() <= 0) {
            passwordField.startAnimation(shakeAnimation);
            passwordField.setText("");
            vibrator.vibrate(500L);
        } else {
            try {
                enteredSignature = Crypto.sha1(s);
            } catch (SignatureException e) {
                e.printStackTrace();
            }
            // No stored hash yet: the activity attaches as error and connection listener and loads
            // settings, which leads to onConnectionChecked and the server check.
            if (!MyApp.settings.hasServerAddress()) {
                AppLog.error(tag, "Key is not exist");
                MyApp.sqlServer.attach(this, this);
                MyApp.sqlServer.loadSettings();
            } else {
                AppLog.error(tag, "Key is exist");
                // A stored hash lets login work without the server. A match opens MainActivity,
                // detaches the SqlServer listeners so this finishing activity gets no more
                // callbacks, and finishes through onErrorRetry.
                if (enteredSignature.equals(MyApp.settings.getServerAddress())) {
                    Intent localIntent = new Intent(this, MainActivity.class);
                    startActivity(localIntent);
                    MyApp.sqlServer.attach(null, null);
                    onErrorRetry();
                } else {
                    ErrorDialog.showError(ErrorDialog.WRONG_PASSWORD);
                    passwordField.startAnimation(shakeAnimation);
                    passwordField.setText("");
                    vibrator.vibrate(500L);
                }
            }
        }
    }

    private void unlockInput(EditText view) {
        view.setFocusable(true);
        view.setEnabled(true);
        view.setCursorVisible(true);
        view.requestFocus();
    }

    /**
     * Must run before anything in onCreate uses these fields; shakeAnimation is loaded separately,
     * later in onCreate.
     */
    private void bindViews() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        titleTypeface = Typeface.createFromAsset(getAssets(), "ARMBERN.TTF");
        titleText = findViewById(R.id.textViewTitle);
        statusText = findViewById(R.id.textView);
        checkButton = findViewById(R.id.imageCheck);
        settingsButton = findViewById(R.id.imageViewSettings);
        formLayout = findViewById(R.id.linearLayout);
        passwordField = findViewById(R.id.editPassword);

        appIcon = findViewById(R.id.imageView);
        logoImage = findViewById(R.id.imageLogo);
        zoomOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out_animation);
    }

    @Override
    public void onErrorRetry() {
        // Shared exit path: it detaches from NetworkEvents before finishing, so connection changes
        // are no longer delivered to this activity.
        if (MyApp.networkEvents != null) {
            MyApp.networkEvents.setListener(null);
        }
        finish();
    }

    @Override
    public void onConnectionStatus(int status) {
        AppLog.error(tag, "connectionStatus = " + status);
        // Any status while offline locks the field and shows the network dialog for that status.
        // Status 5 then unlocks the field regardless of the connection check, so both branches can
        // run for one call.
        if (!MyApp.networkEvents.isConnected()) {
            lockInput(passwordField);
            NetworkDialog.show(status);
        }
        if (status == 5) {
            unlockInput(passwordField);
        }
    }

    @Override
    public void onConnectionChecked(boolean result) {
        // Both branches log the same text. Only the result decides whether IMEI and hash are
        // validated on the server or the connection failure dialog is shown.
        if (result) {
            AppLog.error(tag, "spGetSqlSign");
            MyApp.sqlServer.validateDevice(MyApp.settings.getImei(), enteredSignature);
        } else {
            AppLog.error(tag, "spGetSqlSign");
            ErrorDialog.showError(ErrorDialog.CONNECTION_FAIL);
        }
    }

    @Override
    public void onCancel() {
        onErrorRetry();
    }

    @Override
    public void onRetry() {
        // Opens the SQL settings screen so the connection values can be corrected before the next
        // attempt.
        startActivity(new Intent(this, SqlServerActivity.class));
    }

    @Override
    public void onDeviceValidated(int result) {
        AppLog.error(tag, "result = " + result);
        // Results 0, 9 and 10 accept the password: the hash is stored, so later logins compare
        // locally, and the route list is requested with this activity as error listener. Result 9
        // first deletes completed tasks, and 10 first clears the whole local database. Results 1
        // to 4 each show their own error dialog and reset the field. Result -1 reloads settings to
        // restart the chain. Any other value is only logged.
        switch (result) {
            case 0: {
                AppLog.error(tag, "result is 0");
                MyApp.settings.setServerAddress(enteredSignature);
                MyApp.sqlServer.setErrorListener(this);
                MyApp.sqlServer.getMarshrutList(MyApp.settings.getImei(), enteredSignature);
                break;
            }

            case 1: {
                ErrorDialog.showError(ErrorDialog.MISSING_DEVICE);
                passwordField.startAnimation(shakeAnimation);
                passwordField.setText("");
                vibrator.vibrate(500L);
                break;
            }
            case 2:
                ErrorDialog.showError(ErrorDialog.BLOCKED_USER);
                passwordField.startAnimation(shakeAnimation);
                passwordField.setText("");
                vibrator.vibrate(500L);
                break;
            case 3:
                ErrorDialog.showError(ErrorDialog.BLOCKED_DEVICE);
                passwordField.startAnimation(shakeAnimation);
                passwordField.setText("");
                vibrator.vibrate(500L);
                break;
            case 4: {
                ErrorDialog.showError(ErrorDialog.WRONG_PASSWORD);
                passwordField.startAnimation(shakeAnimation);
                passwordField.setText("");
                vibrator.vibrate(500L);
                break;
            }
            case 9: {
                MyApp.database.deleteCompletedTasks();
                AppLog.error(tag, "result is 9");
                MyApp.settings.setServerAddress(enteredSignature);
                MyApp.sqlServer.setErrorListener(this);
                MyApp.sqlServer.getMarshrutList(MyApp.settings.getImei(), enteredSignature);
                break;
            }
            case 10: {
                MyApp.database.clearAll();
                AppLog.error(tag, "result is 10");
                MyApp.settings.setServerAddress(enteredSignature);
                MyApp.sqlServer.setErrorListener(this);
                MyApp.sqlServer.getMarshrutList(MyApp.settings.getImei(), enteredSignature);
                break;
            }
            case -1: {
                MyApp.sqlServer.loadSettings();
                break;
            }
        }
    }

    @Override
    public void onError(int result) {
        AppLog.error(tag, "downloadComplete result = " + result);
        // Reached after the getMarshrutList request made in onDeviceValidated. Codes 10031 and
        // 10033 both open MainActivity and finish. Code 10032 shows a long toast and leaves the
        // screen open for another try. Other codes are only logged.
        switch (result) {
            case 10031: {
                startActivity(new Intent(this, MainActivity.class));
                onErrorRetry();
                break;
            }

            case 10032: {
                Toast.makeText(this,
                        "\u053e\u0580\u0561\u0563\u0580\u0578\u0582\u0574 \u057d\u056d\u0561\u056c \u0567 \u057f\u0565\u0572\u056b \u0578\u0582\u0576\u0565\u0581\u0565\u056c",
                        Toast.LENGTH_LONG).show();
                break;
            }

            case 10033: {
                startActivity(new Intent(this, MainActivity.class));
                onErrorRetry();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1005 is the request code used for PermissionActivity in onCreate. Result 1 starts the
        // app services; any other result closes the screen with the drop-out animation.
        if (requestCode == 1005) {
            if (resultCode == 1) {
                MyApp.getInstance().initServices();
            } else {
                finish();
                overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The listener is cleared after the default back handling has finished the activity.
        super.onBackPressed();
        if (MyApp.networkEvents != null)
            MyApp.networkEvents.setListener(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        bindViews();
        // From API 23 on, missing permissions launch PermissionActivity. The setup below still
        // runs, and onResume returns early until the permissions are granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                !DeviceUtils.hasPermissions()) {
            Intent permissionActivity = new Intent(this, PermissionActivity.class);
            startActivityForResult(permissionActivity, 1005);
        }

        MyApp.getInstance().sendScreen(tag);
        // These instances are not kept here; later calls go through the static
        // ErrorDialog.showError and NetworkDialog.show methods.
        new ErrorDialog(this);
        new NetworkDialog(this, getLayoutInflater());
        initialized = true;
        appIcon.setImageBitmap(MyApp.getWebIconBitmap());
        logoImage.setImageBitmap(MyApp.getDiamondBitmap());
        titleText.setShadowLayer(0.3f, 0.3f, 0.3f, Color.BLACK);
        titleText.setTypeface(titleTypeface);
        // The listener for this animation is attached further down in the same onCreate, before
        // any frame runs, so onAnimationEnd still fires.
        animateView(appIcon);
        formLayout.setAlpha(0);
        formLayout.animate().translationY(formLayout.getHeight()).setDuration(2500).alpha(1);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        checkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                submitPassword(passwordField.getText().toString());
            }

        });
        // credentialsValid still holds its initial true here, so the normal prompt is shown;
        // onResume may switch to the error text.
        if (credentialsValid) {
            statusText.setText(getResources().getText(R.string.screent_text));
            statusText.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            statusText.setText(getResources().getText(R.string.screent_error_text));
            statusText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkRed));
        }
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits. The keyboard is hidden first, then the same path
                // as the check button runs, and returning true tells the editor the action was
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    View v = getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    submitPassword(passwordField.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // The keyboard appears only if the network handling has not locked the field in
                // the meantime.
                if (passwordField.isEnabled()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(SplashScreen.this, SettingsActivity.class));
            }
        });
        appIcon.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Each long press clears the flag first, so one armed sequence allows at most one
                // copy. The copy takes meter.db from the app's databases folder into the app's
                // external files directory, overwriting any earlier copy.
                if (dbTransferEnabled) {
                    dbTransferEnabled = false;
                    try {
                        File sd = getExternalFilesDir(null);
                        File data = Environment.getDataDirectory();

                        // getExternalFilesDir can return null when shared storage is unavailable;
                        // the resulting exception is caught below, like any copy failure.
                        if (sd.canWrite()) {
                            String currentPath = data + "/data/" + getPackageName() + "/databases/meter.db";
                            File currentDB = new File(currentPath);
                            File backupDB = new File(sd, "meter.db");
                            if (currentDB.exists()) {
                                FileChannel src = new FileInputStream(currentDB).getChannel();
                                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                                Toast.makeText(getApplicationContext(), ":)", Toast.LENGTH_SHORT).show();
                                vibrator.vibrate(500L);
                            } else {
                                AppLog.error(tag, "file not exist " + currentPath);
                            }
                        } else {
                            AppLog.error(tag, "cant write "+ sd);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the press unconsumed, so the view's click handling can
                // still run on release.
                return false;
            }
        });
        appIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap within 1000 ms of the previous one adds to the count; otherwise the count
                // restarts at 1. The third quick tap (1, 2, 3) arms the transfer and resets the
                // count. The very first tap compares against 0 and so starts at 1.
                if ((lastTapTime + 1000) > System.currentTimeMillis()) {
                    tapCount++;
                    if (tapCount > 2 ) {
                        dbTransferEnabled = true;
                        tapCount = 0;
                    }
                } else {
                    tapCount = 1;
                }
                lastTapTime = System.currentTimeMillis();
            }
        });
        logoImage.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Works in the opposite direction to the app icon handler. It copies the external
                // meter.db back over the local database, then deletes the external copy so the
                // same copy is not restored twice.
                if (dbTransferEnabled) {
                    dbTransferEnabled = false;
                    try {
                        File sd = getExternalFilesDir(null);
                        File data = Environment.getDataDirectory();

                        if (sd.canWrite()) {
                            String currentPath = data + "/" + getPackageName()
                                    + "/databases/meter.db";
                            File currentDB = new File(data, currentPath);
                            File backupDB = new File(sd, "/meter.db");
                            if (backupDB.exists()) {
                                FileChannel src = new FileInputStream(backupDB).getChannel();
                                FileChannel dst = new FileOutputStream(currentDB).getChannel();
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                                if (backupDB.delete()) {
                                    AppLog.debug(tag, "file deleted");
                                }
                                Toast.makeText(getApplicationContext(), ":)", Toast.LENGTH_SHORT).show();
                                vibrator.vibrate(500L);
                            } else {
                                AppLog.error(tag, "file not exist " + sd + "/meter.db");
                            }
                        } else {
                            AppLog.error(tag, "cant write " + sd);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing runs until the permissions are granted and MyApp.settings exists; the permission
        // result path calls initServices.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && !DeviceUtils.hasPermissions()) || (MyApp.settings == null)) {
            return;
        }
        // Runs only before a hash has been stored. When offline with complete settings, it shows
        // network dialog 6 and listens for connection changes, so onConnectionStatus can unlock
        // the field. When offline with incomplete settings, it only locks the field. The prompt
        // text and colour follow credentialsValid.
        if (initialized && !MyApp.settings.hasServerAddress()) {
            AppLog.error(tag, tag + " key not exist");
            credentialsValid = MyApp.settings.hasAllSettings();
            if (!MyApp.networkEvents.isConnected()) {
                if (credentialsValid && initialized) {
                    NetworkDialog.dismissAll();
                    NetworkDialog.show(6);
                }
                lockInput(passwordField);
                if (credentialsValid) {
                    MyApp.networkEvents.setListener(this);
                }
            }
            if (statusText != null) {
                if (credentialsValid) {
                    statusText.setText(getResources().getText(R.string.screent_text));
                    statusText.setTextColor(ContextCompat.getColor(this, R.color.white));
                } else {
                    statusText.setText(getResources().getText(R.string.screent_error_text));
                    statusText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkRed));
                }
            }
        }
        // Restores the listener that onStop removed. On the first resume after onCreate the flag
        // is false, so nothing happens here.
        if (resumePending) {
            MyApp.networkEvents.setListener(this);
            resumePending = false;
        }
    }

    @Override
    protected void onStop() {
        // Dialogs are dismissed and the listener detached while the screen is hidden;
        // resumePending makes the next onResume attach the listener again.
        super.onStop();
        if (MyApp.networkEvents != null) {
            NetworkDialog.dismissAll();
            MyApp.networkEvents.setListener(null);
        }
        resumePending = true;
    }
}
