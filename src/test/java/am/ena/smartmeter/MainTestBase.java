/*
 * Helpers on top of AppTestBase for tests that run past login. addTask seeds Tasks rows, and logIn
 * stores the password's SHA-1 through setServerAddress before typing the password and following
 * SplashScreen into MainActivity. openIdent, type, page and dialog drive the capture screen, the
 * pager and the latest dialog. addTask writes through MyApp.database, so call it after
 * startLoggedOut and before logIn if MainActivity should load the task when it starts.
 */
package am.ena.smartmeter;

import am.ena.model.ReportPagerAdapter;
import am.ena.utils.ContinuousCaptureIdentActivity;
import am.ena.utils.Crypto;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tasks as a route download leaves them in Tasks, then a later login (the stored signature) that
 * opens MainActivity.
 */
public abstract class MainTestBase extends AppTestBase {

    static final String PASSWORD = "FullPass1";

    /** A row with the columns GetMarshrutListTask fills, Status 1; returns its ID. */
    protected static int addTask(String meterId, String hamar, int readCount, int whatDo) {
        // The array alternates column name and value, so the loop steps by two.
        String[] texts = {"Meter_id", meterId, "AddressFull", "Yerevan, Abovyan 1", "FullName", "Name " + hamar,
                "DateTime", "2024-01-01 10:00:00", "MeterType", "CE-101", "Hamar", hamar, "MarshrutName", "Route 7",
                "CucC1", "1520"};
        for (int i = 0; i < texts.length; i += 2)
            MyApp.database.putString(texts[i], texts[i + 1]);
        // ints and names pair up by index. For example, readCount goes to MeterReadCount, Status
        // gets 1 and whatDo goes to WhatDo.
        int[] ints = {readCount, 6, 1, 7, 1, 1, 0, 1, whatDo, 1, 0};
        String[] names = {"MeterReadCount", "BeforeDot", "AfterDot", "Marshrut_Id", "Gorc", "OrderMarshrut",
                "ChangePer", "Status", "WhatDo", "OrderMeter", "IsOnlyPict"};
        for (int i = 0; i < ints.length; i++)
            MyApp.database.putInt(names[i], ints[i]);
        return MyApp.database.insert("Tasks");
    }

    protected ActivityController<MainActivity> logIn(ActivityController<SplashScreen> splash) throws Exception {
        // The stored hash has to be in place before the check button is pressed, so login compares
        // against PASSWORD.
        MyApp.settings.setServerAddress(Crypto.sha1(PASSWORD));
        login(splash.get(), PASSWORD);
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, nextStarted(splash.get())).setup();
        idle();
        return main;
    }

    /** The fab, as IntentIntegrator starts the capture screen. */
    protected static ContinuousCaptureIdentActivity openIdent(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        return Robolectric.buildActivity(ContinuousCaptureIdentActivity.class, nextStarted(main)).setup().get();
    }

    /** Opens the entry row, types the text and presses the keyboard's Done. */
    protected static void type(ContinuousCaptureIdentActivity ident, String text) {
        // Tapping buttonsLayout opens the entry row before its field is filled.
        ident.findViewById(R.id.buttonsLayout).performClick();
        EditText field = ident.findViewById(R.id.editIdent);
        field.setText(text);
        // The code is submitted through the Done action rather than a button, and idle runs what
        // it posts.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Page i's list, as the pager shows it once swiped there. */
    protected static ListView page(MainActivity main, int i) {
        ViewPager pager = main.findViewById(R.id.pager);
        // false skips the scroll animation, and idling lets the pager create the page's view.
        pager.setCurrentItem(i, false);
        idle();
        // Pager children are not in page order, so the page is found by matching its adapter to
        // ReportPagerAdapter.getAdapter(i). If no child matches, the test fails with an
        // AssertionError.
        for (int c = 0; c < pager.getChildCount(); c++)
            if (((ListView) pager.getChildAt(c)).getAdapter() == ReportPagerAdapter.getAdapter(i))
                return (ListView) pager.getChildAt(c);
        throw new AssertionError("page " + i);
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
