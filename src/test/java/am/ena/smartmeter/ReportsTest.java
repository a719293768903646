/*
 * Checks analytics and crash reporting. The GoogleAnalytics stub's in-memory lists capture a
 * screen view at start, then an event and an exception queued through MyApp. ACRA is absent while
 * error reports are off and is started by MyApp's onCreate once the setting is on. The default
 * uncaught exception handler is restored at the end, because starting ACRA installs its own.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Usage and crash reports. */
public class ReportsTest extends AppTestBase {

    @Test
    public void hitsReachAnalyticsAndErrorReportsStartAcra() throws Exception {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
        // The analytics singleton outlives each test, so both lists are emptied to make index 0
        // this test's first hit.
        analytics.sent.clear();
        analytics.queued.clear();
        // ACRA keeps its reporter for the JVM; this test starts from a process without one.
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ReflectionHelpers.setStaticField(ACRA.class, "errorReporterSingleton", null);

        startLoggedOut();
        // The splash screen's view hit is already dispatched, so it sits in sent, named
        // SplashScreen under &cd.
        Map<String, String> screen = analytics.sent.get(0);
        assertEquals("screenview", screen.get("&t"));
        assertEquals("SplashScreen", screen.get("&cd"));

        MyApp.getInstance().sendEvent("Sync", "send", "readings");
        MyApp.getInstance().reportException(new IllegalStateException("no route"));
        // A null exception adds no hit: two calls with data and one with null leave exactly two
        // queued hits, the event and then the exception.
        MyApp.getInstance().reportException(null);
        assertEquals(2, analytics.queued.size());
        Map<String, String> event = analytics.queued.get(0);
        assertEquals("event", event.get("&t"));
        assertEquals("Sync", event.get("&ec"));
        assertEquals("send", event.get("&ea"));
        assertEquals("readings", event.get("&el"));
        Map<String, String> exception = analytics.queued.get(1);
        assertEquals("exception", exception.get("&t"));
        // The description names the exception class and where it was thrown, here this test class;
        // "0" marks it non-fatal.
        assertTrue(exception.get("&exd").startsWith("IllegalStateException (@ReportsTest:"));
        assertEquals("0", exception.get("&exf"));

        // Error reports are off at first: no ACRA. Switched on, the next start of MyApp starts it.
        try {
            ACRA.getErrorReporter();
            fail();
        } catch (IllegalStateException expected) {
        }
        MyApp.settings.setErrorReport(true);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // With the singletons cleared, onCreate sets the app up again and reads the
            // error-report setting that was just switched on.
            clearSingletons();
            app.onCreate();
            assertNotNull(ACRA.getErrorReporter());
            assertTrue(MyApp.debugMode);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
