package am.ena.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.ena.smartmeter.InfoActivity;
import am.ena.smartmeter.MainActivity;
import am.ena.smartmeter.MyApp;
import am.ena.smartmeter.R;
import am.ena.smartmeter.SyncControl;
import am.ena.utils.AppConfig;

import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Readings, then pictures, then new subscribers reach the server, from InfoActivity and from SyncControl. */
public class SendTest extends StandInTestBase {

    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private int task;

    /** Logs in, then meter 1001 is read as MeterActivity saves it and hands its result to MainActivity. */
    private MainActivity doneTask() throws Exception {
        MainActivity main = loginToMain();
        main.startAction("1001", 1);
        Intent meter = shadowOf(main).getNextStartedActivityForResult().intent;
        task = meter.getIntExtra("Id", -1);
        saveReport(task, PHOTO, "1530.5");
        shadowOf(main).receiveResult(meter, 10010, new Intent().putExtra("ID", task));
        assertEquals(2, status());
        return main;
    }

    private int status() {
        return MyApp.database.queryInt("SELECT Status FROM Tasks WHERE ID = " + task);
    }

    private String sent(String call) {
        return call + "|" + IMEI + "|7110eda4d09e062aa5e4a390b0a572ac0d2c0220|" + (AppConfig.debug ? 1 : 0) + "|";
    }

    private static void send(InfoActivity info, BooleanSupplier done) throws Exception {
        info.findViewById(R.id.fabtoolbar_fab).performClick();
        info.findViewById(R.id.two).performClick();
        await(() -> done.getAsBoolean() && !MyApp.sending);
    }

    @Test
    public void secondIconSendsReadingsThenPicturesThenNewSubscribers() throws Exception {
        MainActivity main = doneTask();
        MyApp.database.putString("meter_serial", "AB123");
        MyApp.database.putString("qr", "QR-77");
        MyApp.database.putString("date", "2024-05-06 10:21:00.000");
        MyApp.database.putBlob("image", PHOTO);
        MyApp.database.putString("comment", "");
        MyApp.database.putInt("status", 0);
        MyApp.database.insert("NewSub");
        MyApp.settings.setBackground(false);
        InfoActivity info = openResults(main);

        send(info, () -> status() == 3);
        assertTrue(data().contains(sent("SetCucmunq") + "7|" + REPORT_UUID
                + "|1001|2024-05-06 10:20:30.000|1|1|1|1530.5|~|~|~|~|~|~|~|1|ok|0|00123456\n"));
        send(info, () -> status() == 4);
        String photo = "b64:" + Base64.encodeToString(PHOTO, Base64.NO_WRAP);
        assertTrue(data().contains(sent("SetCucmunqPict") + REPORT_UUID + "|" + photo + "|~|~|~|~|~|~|~\n"));
        send(info, () -> MyApp.database.queryInt("SELECT COUNT(*) FROM NewSub WHERE status = 1") == 1);
        assertTrue(data().contains(sent("SetMeterQRCode") + "QR-77|AB123|2024-05-06 10:21:00.000|" + photo + "|\n"));
    }

    @Test
    public void openResultsScreenCountsTheTasksAsTheyAreSent() throws Exception {
        MainActivity main = doneTask();
        MyApp.settings.setBackground(false);
        InfoActivity info = openResults(main);
        TextView done = info.findViewById(R.id.textText6), sent = info.findViewById(R.id.textText7);
        assertEquals("1 - առաջադրանք", done.getText().toString());
        send(info, () -> status() == 3);
        assertEquals("0 - առաջադրանք", done.getText().toString());
        assertEquals("1 - առաջադրանք", sent.getText().toString());
    }

    @Test
    public void bootStartsSyncControlWhichSendsByItself() throws Exception {
        doneTask();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SyncControl.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SyncControl.class, service).create().startCommand(0, 1);
        await(() -> status() == 3 && !MyApp.sending);
        assertTrue(data().contains(sent("SetCucmunq") + "7|" + REPORT_UUID));
    }

    @Test
    public void aStoppedSyncControlSendsNoMore() throws Exception {
        doneTask();
        Robolectric.buildService(SyncControl.class).create().startCommand(0, 1).destroy();
        // its first round would have come 10 s after the start
        for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; Thread.sleep(100))
            idle();
        assertEquals(2, status());
        assertFalse(MyApp.sending);
    }
}
