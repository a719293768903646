/*
 * Shows the details of one Meter passed in the launching Intent. It tints the header by the
 * meter's status, hides every reading row whose value is null or empty, and maps the read count to
 * a meter-type name. The trash menu item opens a DialogHelper dialog. Removal happens in the
 * DialogCallback method onClearConfirmed, which deletes the meter's stored actions, tells
 * MainActivity, and closes the screen. The meter id and status are copied into fields during
 * onCreate, because that callback runs later and has no access to the Meter.
 */
package am.ena.smartmeter;

import am.ena.dialog.DialogHelper;
import am.ena.model.Meter;
import am.ena.utils.AppLog;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActivityReportInfo extends AppCompatActivity implements DialogHelper.DialogCallback {

    private Toolbar toolbar;
    /**
     * The views come in title/value pairs for eight readings. onCreate hides a title together with
     * its value, so an empty reading leaves no bare label.
     */
    private TextView nameText, addressText, identIdText, routeText, cc1Text, cg1Text, cc1Title, cg1Title, cc2Text, cg2Text, cc2Title, cg2Title,
                    gc1Text, gg1Text, gc1Title, gg1Title, gc2Text, gg2Text, gc2Title, gg2Title, meterTypeText, meterModelText;
    private RelativeLayout frontLayout;

    /**
     * Set once in onCreate from the Meter, and read by onClearConfirmed to say which meter to
     * remove and under which status.
     */
    private int meterId, status;

    /**
     * Only read counts 1, 4 and 8 have string resources. For example, 4 gives meter_name2, and any
     * other value, including 0, gets the fixed fallback text.
     */
    private String meterTypeName(int value){
        String s;
        switch (value){
            case 1:
                s = getResources().getText(R.string.meter_name1).toString();
                break;
            case 4:
                s = getResources().getText(R.string.meter_name2).toString();
                break;
            case 8:
                s = getResources().getText(R.string.meter_name3).toString();
                break;
            default:
                s = "Անհայտ";
        }

        return s;
    }

    private void initViews(){
        toolbar = (Toolbar) findViewById(R.id.toolbarApp);
        nameText = (TextView) findViewById(R.id.textName);
        addressText = (TextView) findViewById(R.id.textAddress);
        identIdText = (TextView) findViewById(R.id.textIdentId);
        routeText = (TextView) findViewById(R.id.textRoute);
        cc1Text = (TextView) findViewById(R.id.textCC1);
        cg1Text = (TextView) findViewById(R.id.textCG1);
        cc2Text = (TextView) findViewById(R.id.textCC2);
        cg2Text = (TextView) findViewById(R.id.textCG2);
        gc1Text = (TextView) findViewById(R.id.textGC1);
        gg1Text = (TextView) findViewById(R.id.textGG1);
        gc2Text = (TextView) findViewById(R.id.textGC2);
        gg2Text = (TextView) findViewById(R.id.textGG2);

        cc1Title = (TextView) findViewById(R.id.titleCC1);
        cg1Title = (TextView) findViewById(R.id.titleCG1);
        cc2Title = (TextView) findViewById(R.id.titleCC2);
        cg2Title = (TextView) findViewById(R.id.titleCG2);
        gc1Title = (TextView) findViewById(R.id.titleGC1);
        gg1Title = (TextView) findViewById(R.id.titleGG1);
        gc2Title = (TextView) findViewById(R.id.titleGC2);
        gg2Title = (TextView) findViewById(R.id.titleGG2);

        meterTypeText = (TextView) findViewById(R.id.textMeterType);
        meterModelText = (TextView) findViewById(R.id.textMeterModel);

        frontLayout = (RelativeLayout) findViewById(R.id.front);
    }

    /**
     * Takes a color resource id, not a color value, and resolves it through ContextCompat, so
     * callers pass R.color ids.
     */
    private void setFrontColor(int value){
        frontLayout.setBackgroundColor(ContextCompat.getColor(this, value));
    }

    /**
     * Deletes the stored actions first, then notifies MainActivity with the cached id and status,
     * and only then closes this screen.
     */
    @Override
    public void onClearConfirmed() {
        MyApp.database.deleteActionForOwner(meterId);
        MainActivity.getInstance().onMeterRemoved(meterId, status);
        finish();
    }

    /**
     * The remaining DialogCallback methods are left empty. The only dialog this screen opens is
     * the one from the trash item.
     */
    @Override
    public void onReportCountSelected(int report) {

    }

    @Override
    public void onTaskSelected(int choice, String code, int taskId) {

    }

    @Override
    public void onMeterSelected(int type, boolean checked) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sender must put the Meter under the key "class". A missing extra gives null, and
        // meter.getId() below would then throw.
        Meter meter = (Meter) getIntent().getSerializableExtra("class");
        setContentView(R.layout.activity_report_info);

        initViews();
        // The instance is not kept. This activity implements DialogHelper.DialogCallback and is
        // passed in here, before the static showDialog call in the menu handler can be used.
        new DialogHelper(this, getLayoutInflater());

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
            com.readystatesoftware.systembartint.SystemBarTintManager manager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
            manager.setStatusBarTintEnabled(true);
            manager.setNavigationBarTintEnabled(true);
            manager.setTintColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        meterId = meter.getId();
        status = meter.getStatus();

        AppLog.error("ActivityReportInfo", "getStatus = "+meter.getStatus());

        // Statuses 1 to 4 pick a header color. Any other status leaves the layout's own
        // background.
        switch (meter.getStatus()){
            case 1:
                setFrontColor(R.color.child_color1);
                break;
            case 2:
                setFrontColor(R.color.child_color2);
                break;
            case 3:
                setFrontColor(R.color.child_color3);
                break;
            case 4:
                setFrontColor(R.color.child_color4);
                break;
        }

        nameText.setText(meter.getName());
        addressText.setText(meter.getAddress());
        routeText.setText(meter.getRouteName());
        identIdText.setText(meter.getIdentId());

        // The same rule repeats for all eight readings. For example, if getCucC2() returns "",
        // both cc2Title and cc2Text become GONE, so they take no space.
        if (meter.getCucC1() != null && !meter.getCucC1().isEmpty()) {
            cc1Text.setText(meter.getCucC1());
        }else{
            cc1Title.setVisibility(View.GONE);
            cc1Text.setVisibility(View.GONE);
        }

        if (meter.getCucC2() != null && !meter.getCucC2().isEmpty()) {
            cc2Text.setText(meter.getCucC2());
        }else{
            cc2Title.setVisibility(View.GONE);
            cc2Text.setVisibility(View.GONE);
        }

        if (meter.getCucG1() != null && !meter.getCucG1().isEmpty()) {
            cg1Text.setText(meter.getCucG1());
        }else{
            cg1Title.setVisibility(View.GONE);
            cg1Text.setVisibility(View.GONE);
        }

        if (meter.getCucG2() != null && !meter.getCucG2().isEmpty()) {
            cg2Text.setText(meter.getCucG2());
        }else{
            cg2Title.setVisibility(View.GONE);
            cg2Text.setVisibility(View.GONE);
        }

        if (meter.getCaxsC1() != null && !meter.getCaxsC1().isEmpty()) {
            gc1Text.setText(meter.getCaxsC1());
        }else{
            gc1Title.setVisibility(View.GONE);
            gc1Text.setVisibility(View.GONE);
        }

        if (meter.getCaxsC2() != null && !meter.getCaxsC2().isEmpty()) {
            gc2Text.setText(meter.getCaxsC2());
        }else{
            gc2Title.setVisibility(View.GONE);
            gc2Text.setVisibility(View.GONE);
        }

        if (meter.getCaxsG1() != null && !meter.getCaxsG1().isEmpty()) {
            gg1Text.setText(meter.getCaxsG1());
        }else{
            gg1Title.setVisibility(View.GONE);
            gg1Text.setVisibility(View.GONE);
        }

        if (meter.getCaxsG2() != null && !meter.getCaxsG2().isEmpty()) {
            gg2Text.setText(meter.getCaxsG2());
        }else{
            gg2Title.setVisibility(View.GONE);
            gg2Text.setVisibility(View.GONE);
        }

        // The type name comes from the read count, not from a stored type field (see
        // meterTypeName).
        meterTypeText.setText(meterTypeName(meter.getReadCount()));
        meterModelText.setText(meter.getMeterModel());

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Ինֆորմացիոն բաժին");
        actionBar.setSubtitle("Մանրամասն տվյալներ");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean b = true;
        switch (item.getItemId()){
            case android.R.id.home:
                // Finishes the activity, running the reverse activity transition where the
                // platform supports one.
                supportFinishAfterTransition();
                break;
            case R.id.trash:
                // The trash item only opens the dialog. Removal itself is done in
                // onClearConfirmed.
                DialogHelper.showDialog(4, "", 0);
                break;
            default:b = super.onOptionsItemSelected(item);
        }

        return b;
    }
}
