/*
 * Base for the Robolectric tests here: each test gets a fresh application whose phone reports
 * IMEI, and startLoggedOut drives SplashScreen through the PermissionActivity round trip to the
 * login screen. App start-up fills static fields of MyApp and the AnalyticsTrackers instance, and
 * these outlive a test, so clearSingletons resets them after every test. saveReport writes
 * straight into MyApp.database, so it needs a started app. Its rows are linked by OwnerID: the
 * Action row points at the task, and the Indications and Pics rows point at the action.
 */
package am.ena.smartmeter;

import static org.robolectric.Shadows.shadowOf;

import am.ena.utils.Crypto;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/**
 * Starts the real MyApp and SplashScreen as a phone would: the user grants the three permissions in
 * PermissionActivity, and the phone supplies its IMEI.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The device id the TelephonyManager shadow reports. It is also the key saveReport encrypts
     * values with, and the key the tests decrypt stored values with.
     */
    public static final String IMEI = "356938035643809";
    /**
     * A fixed UUID, so every report saved by saveReport carries the same one.
     */
    public static final String REPORT_UUID = "0b6a5b1e-4c1e-4d5e-9a8b-3c2d1e0f9a8b";

    protected Application app;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Set before any activity starts, so app code that reads the device id during start-up
        // already sees IMEI.
        shadowOf(tm).setDeviceId(IMEI);
    }

    /** AnalyticsTrackers allows one initialisation per JVM; each test starts a new MyApp. */
    @After
    public void clearSingletons() throws Exception {
        // The field is private static, so reflection clears it; otherwise the next test's MyApp
        // could not initialise AnalyticsTrackers again.
        Field instance = AnalyticsTrackers.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Without these resets, one test's database, settings and sending flag would carry into
        // the next test.
        MyApp.database = null;
        MyApp.settings = null;
        MyApp.sqlServer = null;
        MyApp.networkEvents = null;
        MyApp.sending = false;
    }

    /** Launches SplashScreen, grants the permissions in PermissionActivity and hands its result back. */
    protected ActivityController<SplashScreen> startLoggedOut() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowActivity shadowSplash = shadowOf(splash.get());
        // This is the request SplashScreen made with startActivityForResult. Its intent builds
        // PermissionActivity, and it is handed back with the result so that the result matches the
        // request.
        ShadowActivity.IntentForResult request = shadowSplash.getNextStartedActivityForResult();
        // The permissions are granted before PermissionActivity is set up, so its setup runs with
        // all three already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ActivityController<PermissionActivity> permission =
                Robolectric.buildActivity(PermissionActivity.class, request.intent).setup();
        ShadowActivity shadowPermission = shadowOf(permission.get());
        // Delivers PermissionActivity's result code and intent to SplashScreen, as
        // onActivityResult would.
        shadowSplash.receiveResult(request.intent, shadowPermission.getResultCode(),
                shadowPermission.getResultIntent());
        // Pausing and resuming replays SplashScreen's return to the foreground, and idle then runs
        // the work it posted.
        splash.pause().resume();
        idle();
        return splash;
    }

    /** Types the password and presses the check button. */
    protected static void login(SplashScreen splash, String password) {
        ((EditText) splash.findViewById(R.id.editPassword)).setText(password);
        // The click comes after setText, so the check button's handler reads the typed password.
        splash.findViewById(R.id.imageCheck).performClick();
    }

    /** A report as MeterActivity's fab saves it: the Action row, then its encrypted values and a photo per value. */
    protected static int saveReport(int task, byte[] photo, String... values) throws Exception {
        // Columns are put first, then insert writes them as one row and returns its ID, which
        // later rows use as their OwnerID.
        MyApp.database.putInt("OwnerID", task);
        MyApp.database.putString("UUID", REPORT_UUID);
        MyApp.database.putString("DateTime", "2024-05-06 10:20:30");
        MyApp.database.putInt("ActionType", 1);
        MyApp.database.putInt("TaskType", 1);
        MyApp.database.putInt("RetryNumber", 1);
        MyApp.database.putString("Comments", "ok");
        MyApp.database.putInt("Status", 2);
        int action = MyApp.database.insert("Action");
        MyApp.database.putInt("OwnerID", action);
        // Value i is encrypted with IMEI into Indication(i+1); for example, three values fill
        // Indication1 to Indication3.
        for (int i = 0; i < values.length; i++)
            MyApp.database.putString("Indication" + (i + 1), Crypto.encrypt(IMEI, values[i]));
        MyApp.database.insert("Indications");
        MyApp.database.putInt("OwnerID", action);
        // The same photo bytes go into image1 to imageN, one column per value.
        for (int i = 0; i < values.length; i++)
            MyApp.database.putBlob("image" + (i + 1), photo);
        MyApp.database.insert("Pics");
        return action;
    }

    protected static void idle() {
        // Runs everything queued on the main looper, so posted UI work is done before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call pops the next started intent, so successive calls return successive starts.
        return shadowOf(activity).getNextStartedActivity();
    }
}
