package am.ena.smartmeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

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

    public static final String IMEI = "356938035643809";

    protected Application app;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
    }

    /** AnalyticsTrackers allows one initialisation per JVM; each test starts a new MyApp. */
    @After
    public void clearSingletons() throws Exception {
        Field instance = AnalyticsTrackers.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MyApp.database = null;
        MyApp.settings = null;
        MyApp.appState = null;
        MyApp.utilsHelper = null;
        MyApp.initialized = false;
    }

    /** Launches SplashScreen, grants the permissions in PermissionActivity and hands its result back. */
    protected ActivityController<SplashScreen> startLoggedOut() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowActivity shadowSplash = shadowOf(splash.get());
        ShadowActivity.IntentForResult request = shadowSplash.getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ActivityController<PermissionActivity> permission =
                Robolectric.buildActivity(PermissionActivity.class, request.intent).setup();
        ShadowActivity shadowPermission = shadowOf(permission.get());
        shadowSplash.receiveResult(request.intent, shadowPermission.getResultCode(),
                shadowPermission.getResultIntent());
        splash.pause().resume();
        idle();
        return splash;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
