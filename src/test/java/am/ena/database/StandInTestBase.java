package am.ena.database;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import am.ena.smartmeter.AppTestBase;
import am.ena.smartmeter.InfoActivity;
import am.ena.smartmeter.MainActivity;
import am.ena.smartmeter.MyApp;
import am.ena.smartmeter.R;
import am.ena.smartmeter.SplashScreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * Runs the SQL Server stand-in (stubs/sqlserver) for each test: a copy of its data.txt in a temp
 * file, the stand-in as a subprocess on a free loopback port, stopped after the test.
 */
public abstract class StandInTestBase extends AppTestBase {

    public static final String PASSWORD = "1234"; // its sha1 is the device's signature in data.txt

    protected int port;
    protected File data;
    private Process process;

    @Before
    public void startStandIn() throws Exception {
        data = File.createTempFile("sqlserver", ".txt");
        Files.copy(Paths.get("stubs/sqlserver/data.txt"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File log = new File(data.getPath() + ".log");
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/sqlserver/SqlServerStandIn.java", String.valueOf(port), data.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; !new String(Files.readAllBytes(log.toPath())).contains("stand-in on"); i++) {
            if (i > 300 || !process.isAlive()) fail("stand-in: " + new String(Files.readAllBytes(log.toPath())));
            Thread.sleep(100);
        }
    }

    @After
    public void stopStandIn() {
        process.destroy();
        data.delete();
        new File(data.getPath() + ".log").delete();
    }

    /** The data file as the stand-in last wrote it. */
    protected String data() {
        try {
            return new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Changes the data file; the stand-in reads it again at its next connection. */
    protected void edit(String from, String to) throws Exception {
        Files.write(data.toPath(), data().replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** SplashScreen with services started and the SQL settings pointed at the stand-in. */
    protected ActivityController<SplashScreen> startPointed() {
        ActivityController<SplashScreen> splash = startLoggedOut();
        MyApp.settings.setSqlServer("127.0.0.1:" + port);
        return splash;
    }

    /** The intent of the given activity when it is among those started from this one since the last call. */
    protected static Intent started(Activity from, Class<?> activity) {
        Intent found = null;
        for (Intent i; (i = nextStarted(from)) != null; )
            if (i.getComponent().getClassName().equals(activity.getName())) found = i;
        return found;
    }

    /** The results screen, opened from the main screen's menu. */
    protected static InfoActivity openResults(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.results);
        return Robolectric.buildActivity(InfoActivity.class, started(main, InfoActivity.class)).setup().get();
    }

    /** Logs in with the right password (the route downloads) and opens MainActivity as SplashScreen asks. */
    protected MainActivity loginToMain() throws Exception {
        SplashScreen splash = startPointed().get();
        login(splash, PASSWORD);
        Intent[] main = new Intent[1];
        await(() -> (main[0] = started(splash, MainActivity.class)) != null);
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    }

    /** Runs the main looper, with short sleeps for the network tasks, until the condition holds (20 s at most). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("not reached in 20 s");
    }

    /** The message of the latest dialog when it is a showing ErrorDialog, else null. */
    protected static String errorShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d instanceof android.support.v7.app.AlertDialog && d.isShowing() ? d.findViewById(android.R.id.message) : null;
        return message == null ? null : message.getText().toString();
    }
}
