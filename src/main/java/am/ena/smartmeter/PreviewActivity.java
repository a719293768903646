/*
 * Shows one image full screen in a zoomable view, with the toolbar's up arrow acting as back. The
 * image arrives as encoded bytes in the "byteArray" intent extra and is decoded once in onCreate.
 * Without that extra, the view stays empty.
 */
package am.ena.smartmeter;

import am.ena.utils.AppLog;
import am.ena.utils.ZoomableImageView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PreviewActivity extends AppCompatActivity {
    
    private ZoomableImageView imageView;
    private Toolbar toolbar;

    private final String tag = this.getClass().getSimpleName();
    
    private void bindViews() {
        imageView = (ZoomableImageView) findViewById(R.id.imageView);
        toolbar = (Toolbar) findViewById(R.id.toolbarApp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(tag, tag + " starting");
        setContentView(R.layout.activity_preview);

        bindViews();
        
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Նախատեսք");

        if (getIntent().hasExtra("byteArray")) {
            // Reads the extra twice, once for the data and once for its length. decodeByteArray
            // returns null for bytes it cannot decode, and the view then gets a null bitmap.
            Bitmap b = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("byteArray"), 0,getIntent().getByteArrayExtra("byteArray").length);
            imageView.setImageBitmap(b);
        }

        // Tint the system bars on KitKat.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setTintColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Up behaves as back, returning to whichever screen launched the preview
                    // rather than to a declared parent.
                    onBackPressed();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
    }
}
