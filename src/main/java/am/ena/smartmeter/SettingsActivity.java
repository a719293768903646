/*
 * Lists settings rows from two string resource arrays plus two boolean arrays giving each toggle's
 * state and whether it can be used. The first two toggles reflect error reporting and background
 * mode read from MyApp.settings. The third row has its toggle off and disabled, and tapping it
 * opens SqlServerActivity. Up goes to the declared parent with a fade/slide-out transition.
 */
package am.ena.smartmeter;

import am.ena.model.SettingsAdapter;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SettingsActivity extends AppCompatActivity
{
    private ListView settingsList;
    private Toolbar toolbar;
    
    private void bindViews()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbarApp);
        settingsList = (ListView) findViewById(R.id.list_output);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        bindViews();

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Կարգավորումներ");

        String[] title = getResources().getStringArray(R.array.settings_title);
        String[] text = getResources().getStringArray(R.array.settings_text);
        // States are read once when the screen is created, so changes made elsewhere show only
        // when the screen is recreated.
        boolean[] toggleState = {MyApp.settings.getErrorReport(), MyApp.settings.getBackground(), false};
        // The third entries of both toggle arrays are false. Position 2 is handled by the click
        // listener below as a link to SqlServerActivity instead of a setting.
        boolean[] toggleEnable = {true, true, false};
        SettingsAdapter adapter = new SettingsAdapter(SettingsActivity.this, title, text, toggleState, toggleEnable);
        settingsList.setAdapter(adapter);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setTintColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only row 2 reacts to a tap here. Rows 0 and 1 do nothing in this listener.
                if (position == 2) {
                    startActivity(new Intent(SettingsActivity.this, SqlServerActivity.class));
                }
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigates to the parent activity declared for this screen, replacing the default
                // animation with a fade/slide-out.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.fadein, R.anim.exit_slideout);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
