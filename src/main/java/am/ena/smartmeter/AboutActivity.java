/*
 * Shows the app's About screen: it fills the description and version texts, draws two shared
 * bitmaps, links two text views to web pages, and wires a toolbar menu with a licenses entry and
 * Up navigation. onCreate does all the setup, and the menu handlers depend on it having run, above
 * all the LicensesDialog construction that comes before the static LicensesDialog.show() call.
 */
package am.ena.smartmeter;

import am.ena.dialog.LicensesDialog;
import am.ena.utils.AppLog;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity {

    private ImageView logoImage, illustrationImage;

    private TextView descriptionText, versionText, developerText, websiteText;

    private Toolbar toolbar;

    private final String className = this.getClass().getSimpleName();

    private void initViews(){
        logoImage = (ImageView) findViewById(R.id.imageLogo);
        illustrationImage = (ImageView) findViewById(R.id.imageView);
        toolbar = (Toolbar) findViewById(R.id.toolbarApp);
        descriptionText = (TextView) findViewById(R.id.aboutText2);
        versionText = (TextView) findViewById(R.id.aboutText3);
        developerText = (TextView) findViewById(R.id.textDeveloper);
        websiteText = (TextView) findViewById(R.id.textView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.error(className, "AboutActivity starting");
        setContentView(R.layout.activity_about);
        initViews();

        setSupportActionBar(toolbar);
        // The instance is not stored. The licenses menu item later calls the static
        // LicensesDialog.show(), so this construction with the activity and inflater has to come
        // first.
        new LicensesDialog(this, getLayoutInflater());
        // getSupportActionBar returns the toolbar installed just above, which is why
        // setSupportActionBar must run before this.
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Ծրագրի մասին\u2024\u2024\u2024");

        // Without a movement method, text longer than the view's height would be cut off rather
        // than scrollable inside the TextView.
        descriptionText.setMovementMethod(new ScrollingMovementMethod());
        descriptionText.setText(String.format(Locale.getDefault(), "Ծրագիրը նախատեսված է \"Օրինակ Էներգո\" ՓԲ ընկերության աշխատակիցների համար." +
                " \n Հեռախոսահամար. (+000 00) 00-00-0%d", 2));
        // The version shown is the build's versionName, so it changes only when the build config
        // changes.
        versionText.setText(String.format(Locale.getDefault(), "Տարբերակ - %s", BuildConfig.VERSION_NAME));

        // Runs only on KitKat exactly. Every other version skips this block.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
            com.readystatesoftware.systembartint.SystemBarTintManager manager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
            manager.setStatusBarTintEnabled(true);
            manager.setNavigationBarTintEnabled(true);
            manager.setTintColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        // Both images come from static getters on MyApp rather than from layout resources.
        logoImage.setImageBitmap(MyApp.getDiamondBitmap());
        illustrationImage.setImageBitmap(MyApp.getWebIconBitmap());

        developerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http URI hands the page to whichever installed app handles
                // web links. If there is none, startActivity throws ActivityNotFoundException, and
                // nothing here catches it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example"));
                startActivity(intent);
            }
        });

        websiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.utility.example"));
                startActivity(intent);
            }
        });

        MyApp.database.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about_menu, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean b = true;
        // b stays true for the two handled items. Only unknown items fall through to the
        // superclass, whose result is returned instead.
        switch (item.getItemId()){
            case R.id.licenses:
                LicensesDialog.show();
                break;
            case android.R.id.home:
                // This goes to the parent activity declared for this screen. The transition
                // override right after it replaces the default animation for that navigation.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.fadein, R.anim.exit_slideout);
                break;
            default:b = super.onOptionsItemSelected(item);
        }

        return b;
    }
}
