/*
 * Holds the process-wide services as public static fields, namely the database helper, settings,
 * network events and SQL server client, plus two bitmaps decoded once at startup. onCreate sets
 * the instance, starts the services subject to a permission check on newer devices, decodes the
 * bitmaps and initializes the analytics trackers. reportException, sendScreen and sendEvent all
 * send their hits through the shared APP tracker. Code that reads the static services depends on
 * initServices having run.
 */
package am.ena.smartmeter;

import am.ena.database.DatabaseHelper;
import am.ena.database.SqlServer;
import am.ena.utils.AppConfig;
import am.ena.utils.AppLog;
import am.ena.utils.AppSettings;
import am.ena.utils.DeviceUtils;
import am.ena.utils.NetworkEvents;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        mailTo = "admin@company.example, support@company.example"
)

public class MyApp extends Application {

    public static boolean sending = false;
    /**
     * Mirrors the settings error-report flag; set in initServices.
     */
    public static boolean debugMode;

    public static SqlServer sqlServer;
    public static DatabaseHelper database;
    public static AppSettings settings;
    public static NetworkEvents networkEvents;

    private static MyApp instance;
    private static Bitmap diamondBitmap;
    private static Bitmap webIconBitmap;


    public static MyApp getInstance() {
        return instance;
    }


    public static Bitmap getDiamondBitmap() {
        return diamondBitmap;
    }


    public static Bitmap getWebIconBitmap() {
        return webIconBitmap;
    }


    private final String tag = getClass().getSimpleName();


    /**
     * A null exception is ignored; otherwise a non-fatal exception hit is sent, described by
     * StandardExceptionParser with the current thread name.
     */
    public void reportException(Exception ex) {
        if (ex != null) {
            getTracker()
                    .send(
                            new HitBuilders.ExceptionBuilder()
                                    .setDescription(
                                            new StandardExceptionParser(this, null)
                                                    .getDescription(Thread.currentThread().getName(), ex))
                                    .setFatal(false).build());
        }
    }


    public void sendScreen(String screenName) {
        Tracker tracker = getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Dispatches queued hits at once instead of waiting for the next scheduled dispatch.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }


    public void sendEvent(String category, String action, String label) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }


    /**
     * Order matters: database and settings are created first because the ACRA check reads settings
     * and the last two lines write the current version code into the Settings table through the
     * database.
     */
    public void initServices(){
        new AppConfig();
        database = new DatabaseHelper(MyApp.this, 1);
        settings = new AppSettings(MyApp.this);
        networkEvents = new NetworkEvents();
        sqlServer = new SqlServer(MyApp.this);

        /*
         * Error reporting using ACRA.
         */
        if (settings.getErrorReport()) {
            ACRA.init(MyApp.this);
        }

        MyApp.debugMode = settings.getErrorReport();
        MyApp.database.putString("Value", "" + AppConfig.versionCode);
        MyApp.database.update("Settings", "Ident", "val4");
    }


    /**
     * Relies on AnalyticsTrackers.initialize, which onCreate calls last, so the tracker methods
     * must not be used before that point.
     */
    public synchronized Tracker getTracker() {
        return AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.info(tag, tag + " is Created");
        instance = this;

        // From API 23 on, services start only when DeviceUtils.hasPermissions() allows it.
        // Otherwise database, settings and the other static helpers stay null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (DeviceUtils.hasPermissions()) {
                initServices();
            }
        } else {
            initServices();
        }

        /*
         * Predefined bitmaps, only run one time on program start.
         */
        MyApp.diamondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.diamond);
        MyApp.webIconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_web);

        // Trackers are initialized first, then the APP tracker is requested once during startup.
        AnalyticsTrackers.initialize(this);
        AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
    }

}
