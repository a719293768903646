/*
 * Shows a results screen with task counts, sending progress and new-sub counts, and lets the user
 * start a settings load or a send of pending data. onCreate binds the views, fills the labels, and
 * registers this activity as listener on the shared MyApp.sqlServer and MyApp.networkEvents
 * objects. Their callbacks then drive the screen: progress text, fab colour, error toasts and the
 * chain of sends through checkPendingData. The fab expands into a toolbar holding two icons, and
 * onClick dispatches on which icon was tapped. releaseListeners must run before the activity
 * leaves, so the shared objects stop calling into it.
 */
package am.ena.smartmeter;

import am.ena.database.SqlServer;
import am.ena.dialog.ErrorDialog;
import am.ena.dialog.NetworkDialog;
import am.ena.model.ReportPagerAdapter;
import am.ena.utils.AppLog;
import am.ena.utils.NetworkEvents;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;

import java.util.Locale;

public class InfoActivity extends AppCompatActivity implements ErrorDialog.RetryListener, NetworkDialog.NetDialogListener, SqlServer.StatusListener, SqlServer.ErrorListener, SqlServer.FailureListener, SqlServer.ConnectionListener, NetworkEvents.NetworkListener, View.OnClickListener {
    /**
     * Log tag passed to every AppLog call in this class.
     */
    private final String tag = this.getClass().getSimpleName();
    private Toolbar toolbar;
    private FABToolbarLayout fabToolbar;
    private ImageView firstIcon;
    private ImageView secondIcon;
    private FloatingActionButton fab;
    /**
     * Each textN shows the value for the label in titleN: text1 the background-send setting, text2
     * and text3 send progress, text4 to text8 the adapter counts, text9 the new-sub counts.
     */
    private TextView text1, text2, text3, text4, text5, text6, text7, text8, text9;
    private TextView title1, title2, title3, title4, title5, title6, title7, title8, title9;
    /**
     * Static, so it is shared by every instance; onError calls it for state 10031.
     */
    private static CloseListener closeListener;
    /**
     * Set in onCreate to the most recently created activity; getInstance returns it so other code
     * can reach public methods such as updateCounts.
     */
    private static InfoActivity instance;

    public static void setCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    public static InfoActivity getInstance() {
        return instance;
    }

    public interface CloseListener {
        void onCloseRequested();
    }

    /**
     * Passing false does not force the red icon: with the network available the fab gets the same
     * icon and tint as when connected. In both of those cases nothing changes while the toolbar
     * row shows.
     */
    private void updateFab(boolean connectionStatus) {
        // When connected, the icon and tint change only while the toolbar row is hidden, so an
        // expanded toolbar is left as it is.
        if (connectionStatus) {
            if (!fabToolbar.isToolbar()) {
                fab.setImageResource(R.drawable.ic_signal_wifi_3_bar);
                fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorAccent));
            }
        } else {
            // Without a network the toolbar is collapsed first, so the red icon is always visible
            // on the plain fab.
            if (!MyApp.networkEvents.isNetworkAvailable()) {
                if (fabToolbar.isToolbar()) fabToolbar.hide();
                fab.setImageResource(R.drawable.ic_remove_circle_outline);
                fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorPrimaryDarkRed));
            } else {
                if (!fabToolbar.isToolbar()) {
                    fab.setImageResource(R.drawable.ic_signal_wifi_3_bar);
                    fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorAccent));
                }
            }
        }
    }

    /**
     * Passes false, so the fab reflects only network availability and not the server connection
     * state.
     */
    private void resetFab() {
        updateFab(false);
    }

    /**
     * Blanks the fab's image while the toolbar expands out of it.
     */
    private void hideFabIcon() {
        fab.setImageResource(android.R.color.transparent);
    }

    /**
     * Must run after setContentView and before any field below is used; onCreate keeps that order.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbarApp);
        fabToolbar = (FABToolbarLayout) findViewById(R.id.fabtoolbar);
        firstIcon = (ImageView) findViewById(R.id.one);
        secondIcon = (ImageView) findViewById(R.id.two);
        fab = (FloatingActionButton) findViewById(R.id.fabtoolbar_fab);
        text1 = (TextView) findViewById(R.id.textText1);
        text2 = (TextView) findViewById(R.id.textText2);
        text3 = (TextView) findViewById(R.id.textText3);
        text4 = (TextView) findViewById(R.id.textText4);
        text5 = (TextView) findViewById(R.id.textText5);
        text6 = (TextView) findViewById(R.id.textText6);
        text7 = (TextView) findViewById(R.id.textText7);
        text8 = (TextView) findViewById(R.id.textText8);
        text9 = (TextView) findViewById(R.id.textText9);
        title1 = (TextView) findViewById(R.id.textTitle1);
        title2 = (TextView) findViewById(R.id.textTitle2);
        title3 = (TextView) findViewById(R.id.textTitle3);
        title4 = (TextView) findViewById(R.id.textTitle4);
        title5 = (TextView) findViewById(R.id.textTitle5);
        title6 = (TextView) findViewById(R.id.textTitle6);
        title7 = (TextView) findViewById(R.id.textTitle7);
        title8 = (TextView) findViewById(R.id.textTitle8);
        title9 = (TextView) findViewById(R.id.textTitle9);
    }

    /**
     * Detaches this activity from the shared server and network objects and resets the network
     * dialog; called on each exit path (back, home, cancel).
     */
    private void releaseListeners() {
        MyApp.sqlServer.setErrorListener(null);
        MyApp.sqlServer.setStatusListener(null);
        MyApp.sqlServer.attach(null, null);
        MyApp.networkEvents.setListener(null);
        NetworkDialog.reset();
    }

    private void updateNewSubCount() {
        // Status 0 rows are unsent and status 1 rows are sent; with 3 unsent and 2 sent the label
        // reads "2/5".
        int unsentCount = MyApp.database.queryInt("SELECT COUNT(*) FROM NewSub WHERE status = 0");
        int sentCount = MyApp.database.queryInt("SELECT COUNT(*) FROM NewSub WHERE status = 1");
        text9.setText(String.format(Locale.getDefault(), "%d/%d", sentCount, (unsentCount + sentCount)));
    }

    /**
     * Only one kind of pending data is started per call, in the order indications, then pictures,
     * then new subs. While MyApp.sending is true this method does nothing; when nothing is
     * pending the flag stays false, so every later call checks again and shows the toast again.
     */
    private void checkPendingData() {
        if (!MyApp.sending) {
            int indicationsCount = MyApp.database.queryInt("SELECT COUNT(*) FROM Tasks WHERE Status = 2");
            int picturesCount = MyApp.database.queryInt("SELECT COUNT(*) FROM Tasks WHERE Status = 3");
            int newSubCount = MyApp.database.queryInt("SELECT COUNT(*) FROM NewSub WHERE Status = 0");

            if (indicationsCount > 0) {
                AppLog.error(tag, "indications count > 0");
                MyApp.sqlServer.sendIndications();
                // Setting the flag right after starting a send keeps a second call from starting
                // another send of the same kind.
                MyApp.sending = true;
            } else if (picturesCount > 0) {
                AppLog.error(tag, "pictures count > 0");
                MyApp.sqlServer.sendPictures();
                MyApp.sending = true;
            } else if (newSubCount > 0) {
                AppLog.error(tag, "newsub count > 0");
                MyApp.sqlServer.sendNewSubs();
                MyApp.sending = true;
            } else {
                AppLog.error(tag, "data from send not existing");
                Toast.makeText(this, "Ուղղարկման համար առաջադրանքներ չկան", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onErrorRetry() {

    }

    @Override
    public void onConnectionStatus(int status) {
        AppLog.error(tag, "connectionStatus = " + status);
        // The network dialog appears only when the device itself has no network, and it is given
        // the reported status.
        if (!MyApp.networkEvents.isNetworkAvailable())
            NetworkDialog.show(status);
        // Only status 5 sets the connected look; any other value falls back to the network-only
        // look of resetFab.
        if (status == 5) updateFab(true);
        else resetFab();

    }

    @Override
    public void onStatusUpdated(int state, int count, int done) {
        // A batch counts as finished only when both numbers are positive and equal. Then the next
        // kind of pending data is requested, and the counters are zeroed so the label shows "0/0".
        // For example, state 1 with count 4 and done 4 writes "0/0" to text2.
        if (done > 0 && count > 0 && done == count) {
            checkPendingData();
            count = done = 0;
        }

        if (state == 1)
            text2.setText(String.format(Locale.getDefault(), "%d/%d", done, count));
        else if (state == 2)
            text3.setText(String.format(Locale.getDefault(), "%d/%d", done, count));
        else if (state == 3) {
            // For state 3, count is treated as the remaining items, so the total is count plus
            // done; count 3 and done 2 give "2/5", the same sent/total form as updateNewSubCount.
            text9.setText(String.format(Locale.getDefault(), "%d/%d", done, (count + done)));
        }

    }


    @Override
    public void onConnectionChecked(boolean state) {
        // A true result leads to validateDevice, whose outcome comes back through
        // onDeviceValidated.
        if (state) {
            AppLog.error(tag, "spGetSqlSign");
            // Validation uses the stored user name and password; a failed check shows the
            // connection error instead.
            MyApp.sqlServer.validateDevice(MyApp.settings.getImei(), MyApp.settings.getServerAddress());
        } else {
            AppLog.error(tag, "spGetSqlSign");
            ErrorDialog.showError(ErrorDialog.CONNECTION_FAIL);
        }
    }

    @Override
    public void onCancel() {
        // Listeners are released before finish so the shared server and network objects do not
        // call into a finished activity.
        AppLog.error(tag, "closeActivity");
        releaseListeners();
        finish();
    }

    @Override
    public void onFailure(int error) {
        Toast.makeText(this, "SQL սերվերի հետ կապի հաստատման սխալ։", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRetry() {
        // Opens SqlServerActivity to retry from there.
        startActivity(new Intent(this, SqlServerActivity.class));
    }

    @Override
    public void onDeviceValidated(int result) {
        AppLog.error(tag, "result = " + result);
        // Case -1 reloads the settings. Case 0 requests the marshrut list directly, case 9 first
        // deletes completed tasks, and case 10 first clears the whole database. Any other result
        // is only logged.
        switch (result) {
            case -1:
                MyApp.sqlServer.loadSettings();
                break;
            case 0:
                MyApp.sqlServer.getMarshrutList(MyApp.settings.getImei(), MyApp.settings.getServerAddress());
                break;
            case 9:
                MyApp.database.deleteCompletedTasks();
                MyApp.sqlServer.getMarshrutList(MyApp.settings.getImei(), MyApp.settings.getServerAddress());
                break;
            case 10:
                MyApp.database.clearAll();
                MyApp.sqlServer.getMarshrutList(MyApp.settings.getImei(), MyApp.settings.getServerAddress());
                break;
        }
    }

    @Override
    public void onError(int state) {
        AppLog.error(tag, "downloadComplete result = " + state);
        // The outer test lets only 10031 and 10033 into the switch; 10032 shows a general error
        // toast, and all other states are only logged.
        if (state == 10031 || state == 10033)
            switch (state) {
                case 10031:
                    closeListener.onCloseRequested();
                    break;
                case 10033:
                    Toast.makeText(this, "Ներբեռնման համար առաջադրանքներ չկան", Toast.LENGTH_LONG).show();
                    break;
            }
        else if (state == 10032)
            Toast.makeText(this, "Ծրագրում սխալ է տեղի ունեցել", Toast.LENGTH_LONG).show();
    }

    /**
     * Rewrites text4 to text8 from adapters 0 to 4 with the same format onCreate uses; it is
     * public so callers holding getInstance can refresh the counts.
     */
    public void updateCounts() {
        text4.setText(String.format(Locale.getDefault(), "%d - առաջադրանք", ReportPagerAdapter.getAdapter(0).getCount()));
        text5.setText(String.format(Locale.getDefault(), "%d - առաջադրանք", ReportPagerAdapter.getAdapter(1).getCount()));
        text6.setText(String.format(Locale.getDefault(), "%d - առաջադրանք", ReportPagerAdapter.getAdapter(2).getCount()));
        text7.setText(String.format(Locale.getDefault(), "%d - առաջադրանք", ReportPagerAdapter.getAdapter(3).getCount()));
        text8.setText(String.format(Locale.getDefault(), "%d - առաջադրանք", ReportPagerAdapter.getAdapter(4).getCount()));
    }

    @Override
    public void onBackPressed() {
        // While the toolbar row shows, back only hides it and resets the fab; the activity stays
        // open.
        if (fabToolbar.isToolbar()) {
            fabToolbar.hide();
            resetFab();
        } else {
            releaseListeners();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Both icons call fabToolbar.hide() and restore the fab before acting.
        fabToolbar.hide();
        resetFab();
        if (view.getId() == R.id.one) {
            MyApp.sqlServer.loadSettings();
        } else if (view.getId() == R.id.two) {
            // A manual send happens only when background sending is off; with it on, tapping this
            // icon just collapses the toolbar.
            if (!MyApp.settings.getBackground()) {
                checkPendingData();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // Stored before the views are bound, so getInstance can return an activity whose text
        // fields are still null until bindViews finishes.
        instance = this;
        bindViews();
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle("Արդյունքներ");
        // Both dialogs are constructed here, ahead of the NetworkDialog.show call below and the
        // listener registrations that can trigger either dialog.
        new ErrorDialog(this);
        new NetworkDialog(this, getLayoutInflater());
        if (!MyApp.networkEvents.isNetworkAvailable()) {
            // State 6 is the value passed when the screen opens without a network.
            NetworkDialog.show(6);
        }
        // Registration comes after bindViews because the callbacks write to the text views and the
        // fab.
        MyApp.sqlServer.setErrorListener(this);
        MyApp.sqlServer.setStatusListener(this);
        MyApp.sqlServer.setFailureListener(this);
        MyApp.networkEvents.setListener(this);
        MyApp.sqlServer.attach(this, this);

        title1.setText("Առաջադրանքները հետին պլանով ուղղարկելը՝");
        // When background sending is on, the second icon is tinted red and text1 reports it as
        // enabled; otherwise the tint is cleared.
        if (MyApp.settings.getBackground()) {
            secondIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDarkRed), PorterDuff.Mode.MULTIPLY);
            text1.setText("Միացված է");
        } else {
            secondIcon.clearColorFilter();
            text1.setText("Անջատված է");
        }
        title2.setText("Այս պահին ուղարկվում է ինֆորմացիա -");
        text2.setText("0/0");

        title3.setText("Այս պահին ուղարկվում է նկարներ -");
        text3.setText("0/0");

        title9.setText("QR կոդի ամրագրման տվյալներ -");
        text9.setText("0/0");

        title4.setText("Ընհանուր առկա է ");
        text4.setText(String.format(Locale.getDefault(), "%d - առաջադրանք", ReportPagerAdapter.getAdapter(0).getCount()));

        title5.setText("Չկատարված առկա է ");
        text5.setText(String.format(Locale.getDefault(), "%d - առաջադրանք", ReportPagerAdapter.getAdapter(1).getCount()));

        title6.setText("Կատարված առկա է ");
        text6.setText(String.format(Locale.getDefault(), "%d - առաջադրանք", ReportPagerAdapter.getAdapter(2).getCount()));

        title7.setText("Մասնակի ուղղարկված է ");
        text7.setText(String.format(Locale.getDefault(), "%d - առաջադրանք", ReportPagerAdapter.getAdapter(3).getCount()));

        title8.setText("Ամբողջությամբ ուղղարկված է ");
        text8.setText(String.format(Locale.getDefault(), "%d - առաջադրանք", ReportPagerAdapter.getAdapter(4).getCount()));


        firstIcon.setOnClickListener(this);
        secondIcon.setOnClickListener(this);


        // Tinting of the status and navigation bars applies only on KitKat exactly, not on later
        // versions.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
            com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setTintColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        // Fills text9 from the database before any status callback overwrites it.
        updateNewSubCount();
        // Sets the fab's starting icon from network availability alone.
        resetFab();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is cleared even when there is no network and fabToolbar.show() is skipped;
                // updateFab or resetFab sets it again.
                hideFabIcon();
                if (MyApp.networkEvents.isNetworkAvailable())
                    fabToolbar.show();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        boolean result;
        switch (menu_item.getItemId()) {
            // The home button releases listeners before navigating up, then replaces the default
            // transition with fadein and exit_slideout.
            case android.R.id.home:
                releaseListeners();
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.fadein, R.anim.exit_slideout);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(menu_item);
                break;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the network listener that onStop cleared, then shows the dialog with the
        // current network state if the device is still offline.
        MyApp.networkEvents.setListener(this);
        if (!MyApp.networkEvents.isNetworkAvailable())
            NetworkDialog.show(NetworkEvents.getState());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the network listener is dropped here; the server listeners stay attached until
        // releaseListeners runs.
        MyApp.networkEvents.setListener(null);
    }
}
