package am.ena.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.ena.smartmeter.InfoActivity;
import am.ena.smartmeter.MainActivity;
import am.ena.smartmeter.MyApp;
import am.ena.smartmeter.R;
import am.ena.smartmeter.SplashScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The route download, from InfoActivity's first icon with the server's commands 9 and 10, and its rollback. */
public class RouteDownloadTest extends StandInTestBase {

    private static final String DEVICE = "device|" + IMEI + "|7110eda4d09e062aa5e4a390b0a572ac0d2c0220|0|0|";

    private void command(InfoActivity info, int command, String meter) throws Exception {
        edit(DEVICE + "0", DEVICE + command + "\nroute|" + IMEI + "|0|" + meter
                + "|Yerevan, Abovyan 5|Hakobyan Aram|1|1|00123458|6|1|7|Route 7|15|~|~|~|~|~|~|~|1|1|0|1|3|0");
        info.findViewById(R.id.fabtoolbar_fab).performClick();
        info.findViewById(R.id.one).performClick();
        await(() -> data().contains("route|" + IMEI + "|1|" + meter) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(meter, meters());
    }

    private static String meters() {
        return String.join(",", MyApp.database.queryColumnStrings("SELECT Meter_id FROM Tasks WHERE Status = 1 ORDER BY ID"));
    }

    @Test
    public void firstIconClearsLocalDataOnCommandsNineAndTenThenDownloads() throws Exception {
        MainActivity main = loginToMain();
        assertEquals("1001,1002", meters());
        MyApp.database.putString("qr", "QR-1");
        MyApp.database.putInt("status", 0);
        MyApp.database.insert("NewSub");
        InfoActivity info = openResults(main);

        command(info, 9, "1003");
        assertEquals(1, MyApp.database.queryInt("SELECT COUNT(*) FROM NewSub"));
        command(info, 10, "1004");
        assertEquals(0, MyApp.database.queryInt("SELECT COUNT(*) FROM NewSub"));
    }

    @Test
    public void theDownloadMarksTheRouteOnTheServerWithoutTheScreensThread() throws Exception {
        SplashScreen splash = startPointed().get();
        login(splash, PASSWORD);
        await(() -> ShadowDialog.getLatestDialog() != null
                && String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()).startsWith("Ներբեռնում"));
        // the main looper stands still from here
        for (int i = 0; i < 100 && !data().contains("route|" + IMEI + "|1|1001"); i++)
            Thread.sleep(100);
        assertTrue(data().contains("route|" + IMEI + "|1|1001"));
    }

    @Test
    public void aCountThatDoesNotMatchTheRowsRollsTheDownloadBack() throws Exception {
        SplashScreen splash = startPointed().get();
        edit("# Calls", "count|" + IMEI + "|3\n# Calls");
        login(splash, PASSWORD);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ծրագրում սխալ է տեղի ունեցել"));
        assertEquals(0, MyApp.database.queryInt("SELECT COUNT(*) FROM Tasks"));
        assertTrue(data().contains("route|" + IMEI + "|0|1001"));
        assertNull(started(splash, MainActivity.class));
    }
}
