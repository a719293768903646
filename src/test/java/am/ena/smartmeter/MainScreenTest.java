/*
 * Tests the main screen's pager. It has five pages whose counts follow task Status, a toolbar type
 * filter on page 1, and a long press that opens ActivityReportInfo. The first test inserts tasks
 * before login, so MainActivity loads them when it starts. The second test changes tasks while the
 * screen runs, through a MeterActivity result and a trash from the report screen, and checks that
 * the filter still holds.
 */
package am.ena.smartmeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import am.ena.model.Meter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Browse the tasks. */
public class MainScreenTest extends MainTestBase {

    /**
     * Puts Status, then update writes it to the Tasks row whose ID column equals id.
     */
    private static void setStatus(int id, int status) {
        MyApp.database.putInt("Status", status);
        MyApp.database.update("Tasks", "ID", String.valueOf(id));
    }

    /**
     * Runs the toolbar menu item as a tap would.
     */
    private static void filter(MainActivity main, int itemId) {
        ((Toolbar) main.findViewById(R.id.toolbarApp)).getMenu().performIdentifierAction(itemId, 0);
    }

    private static String name(ListView list, int row) {
        // Idling first lets the list lay out its rows, so getChildAt finds them.
        idle();
        return ((TextView) list.getChildAt(row).findViewById(R.id.textName)).getText().toString();
    }

    @Test
    public void pagesByStatusTypeFilterAndLongPressOpensTheTask() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        int a = addTask("1001", "00123456", 1, 1);
        addTask("1002", "00123457", 2, 2);
        setStatus(addTask("1003", "00123458", 1, 1), 2);
        setStatus(addTask("1004", "00123459", 1, 1), 3);
        setStatus(addTask("1005", "00123460", 1, 1), 4);
        MainActivity main = logIn(splash).get();

        // Five tasks with Status 1, 1, 2, 3 and 4 give counts 5, 2, 1, 1 and 1. Page 0 holds all
        // of them, page 1 the two Status 1 tasks, and pages 2 to 4 one each.
        int[] counts = {5, 2, 1, 1, 1};
        for (int i = 0; i != 5; i++)
            assertEquals(counts[i], page(main, i).getCount());
        ListView done = page(main, 2);
        assertEquals("Name 00123458", name(done, 0));
        // A row on the done page is drawn with the child_color2 background.
        assertEquals(ContextCompat.getColor(main, R.color.child_color2), ((ColorDrawable) done.getChildAt(0)
                .findViewById(R.id.front).getBackground()).getColor());

        // type2 leaves only 00123457, the one pending task added with readCount 2 and whatDo 2.
        filter(main, R.id.type2);
        ListView pending = page(main, 1);
        assertEquals(1, pending.getCount());
        assertEquals("Name 00123457", name(pending, 0));
        filter(main, R.id.type0);
        // type0 brings back both pending tasks in the same list.
        assertEquals(2, pending.getCount());

        // A long press on the first pending row, task a, starts the report screen. The row's Meter
        // travels in the "class" extra.
        pending.getChildAt(0).performLongClick();
        Intent info = nextStarted(main);
        assertEquals(a, ((Meter) info.getSerializableExtra("class")).getId());
        ActivityReportInfo report = Robolectric.buildActivity(ActivityReportInfo.class, info).setup().get();
        assertEquals("Name 00123456", ((TextView) report.findViewById(R.id.textName)).getText().toString());
        assertEquals("Route 7", ((TextView) report.findViewById(R.id.textRoute)).getText().toString());
    }

    /** Page 1's type filter keeps in step with tasks that leave it (done) and come back (trash). */
    @Test
    public void typeFilterFollowsTasksLeavingAndReturningToPending() throws Exception {
        ActivityController<SplashScreen> splash = startLoggedOut();
        addTask("1001", "00123456", 1, 1);
        int b = addTask("1002", "00123457", 1, 2);
        ActivityController<MainActivity> controller = logIn(splash);
        MainActivity main = controller.get();
        filter(main, R.id.type2);

        // Task b was added with whatDo 2, so it is the one type2 keeps. Its Status 2 Action and
        // the 10010 result move it out of page 1 while the filter stays on.
        type(openIdent(main), "00123457");
        Intent meter = nextStarted(main);
        MyApp.database.putInt("OwnerID", b);
        MyApp.database.putInt("Status", 2);
        MyApp.database.insert("Action");
        shadowOf(main).receiveResult(meter, 10010, new Intent().putExtra("ID", b));
        assertEquals(0, page(main, 1).getCount());
        filter(main, R.id.type0);
        ListView pending = page(main, 1);
        assertEquals(1, pending.getCount());
        assertEquals("Name 00123456", name(pending, 0));

        // Page 2's first row is b. The main screen is stopped while the report screen trashes it
        // through the dialog's negative button, then restarted.
        page(main, 2).getChildAt(0).performLongClick();
        controller.pause().stop();
        ActivityReportInfo info = Robolectric.buildActivity(ActivityReportInfo.class, nextStarted(main)).setup().get();
        shadowOf(info).clickMenuItem(R.id.trash);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        controller.restart().resume();
        // With type2 chosen again, b is back on page 1, so the filter follows tasks returning to
        // pending.
        filter(main, R.id.type2);
        pending = page(main, 1);
        assertEquals(1, pending.getCount());
        assertEquals("Name 00123457", name(pending, 0));
    }
}
