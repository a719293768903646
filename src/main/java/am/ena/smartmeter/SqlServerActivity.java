/*
 * Lets the user edit the four SQL connection values stored in MyApp.settings: server, database,
 * user and password. The fields are filled from settings when the screen is created. The floating
 * button saves them only when none is empty, with all spaces removed, and then closes the screen.
 * The toolbar's home action navigates up to the parent activity.
 */
package am.ena.smartmeter;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.Toast;

public class SqlServerActivity extends AppCompatActivity {

    /**
     * Set in every onCreate and returned by getInstance; it is null until the first onCreate runs.
     */
    private static SqlServerActivity instance;
    private FloatingActionButton saveButton;
    private android.support.v7.widget.Toolbar toolbar;
    private EditText serverField;
    private EditText databaseField;
    private EditText userField;
    private EditText passwordField;

    public static SqlServerActivity getInstance() {
        return instance;
    }

    /**
     * Collapses the button to invisible, zero scale and zero alpha. On its first pre-draw it
     * removes the listener, so this runs once, and calls show 700 ms later; returning true lets
     * that first frame draw.
     */
    private static void prepareFabReveal(final FloatingActionButton fab) {
        fab.setVisibility(View.INVISIBLE);
        fab.setScaleX(0f);
        fab.setScaleY(0f);
        fab.setAlpha(0f);
        fab.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                fab.getViewTreeObserver().removeOnPreDrawListener(this);
                fab.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fab.show();
                    }
                }, 700L);
                return true;
            }
        });
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbarApp);
        saveButton = findViewById(R.id.fab);
        serverField = findViewById(R.id.editText1);
        databaseField = findViewById(R.id.editText2);
        userField = findViewById(R.id.editText3);
        passwordField = findViewById(R.id.editText4);
    }

    /**
     * Checks the raw text, so a field holding only spaces passes and is then saved as an empty
     * string once the spaces are removed.
     */
    private boolean areFieldsFilled() {
        return !serverField.getText().toString().isEmpty()
                && !databaseField.getText().toString().isEmpty()
                && !userField.getText().toString().isEmpty()
                && !passwordField.getText().toString().isEmpty();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is overridden after super, so it applies to the finish that back
        // triggers.
        overridePendingTransition(R.anim.enter_dropin, R.anim.exit_dropout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Status and navigation bar tinting through SystemBarTintManager is applied only on API 19
        // exactly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager mTintManager = new SystemBarTintManager(this);
            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setNavigationBarTintEnabled(true);
            mTintManager.setTintColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        setContentView(R.layout.activity_sql_server);
        bindViews();
        // Must follow bindViews, since saveButton is null before it.
        prepareFabReveal(saveButton);
        // The toolbar has to become the action bar before getSupportActionBar can return the bar
        // whose title is set below.
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("SQL \u054d\u0565\u0580\u057e\u0565\u0580");
        actionBar.setSubtitle("\u053f\u0561\u0580\u0563\u0561\u057e\u0578\u0580\u0578\u0582\u0574\u0576\u0565\u0580");
        // Prefilling from settings means a save without edits writes back the same values, minus
        // any spaces.
        serverField.setText(MyApp.settings.getSqlServer());
        databaseField.setText(MyApp.settings.getSqlDatabase());
        userField.setText(MyApp.settings.getSqlUser());
        passwordField.setText(MyApp.settings.getSqlPassword());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If any field is empty, nothing is saved and a long toast shows the empty_values
                // text.
                if (areFieldsFilled()) {
                    MyApp.settings.setSqlServer(serverField.getText().toString().replace(" ", ""));
                    MyApp.settings.setSqlDatabase(databaseField.getText().toString().replace(" ", ""));
                    MyApp.settings.setSqlUser(userField.getText().toString().replace(" ", ""));
                    MyApp.settings.setSqlPassword(passwordField.getText().toString().replace(" ", ""));
                    finish();
                    overridePendingTransition(R.anim.fadein, R.anim.push_down_out);
                } else {
                    Toast.makeText(SqlServerActivity.this,
                            SqlServerActivity.this.getResources().getString(R.string.empty_values),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns true to mark the home action as handled; other items go to the default
                // handling.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.fadein, R.anim.exit_slideout);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
