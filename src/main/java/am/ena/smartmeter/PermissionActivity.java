/*
 * Gates the app on three runtime permissions: camera, external storage writing and phone state.
 * Each permission is a DeviceUtils slot, indexed 0, 1 and 2 in that same order everywhere, and
 * each has a row coloured green or red. The continue button requests all three under code 1.
 * onRequestPermissionsResult records each result, and when a denial can no longer be asked again
 * it offers the app settings page. onResume re-reads the real grant state, so returning from
 * settings can close the screen. It returns 1 once all three are granted and -1 after back.
 */
package am.ena.smartmeter;

import am.ena.utils.AppLog;
import am.ena.utils.DeviceUtils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class PermissionActivity extends AppCompatActivity
{
    /**
     * Simple class name, used as the log tag.
     */
    private final String tag = this.getClass().getSimpleName();

    private TextView checkLabel1, checkLabel2, checkLabel3;
    private TextView continueText;
    private ImageView checkImage1, checkImage2, checkImage3;
    
    private void bindViews()
    {
        continueText = (TextView) findViewById(R.id.continueText);
        
        checkLabel1 = (TextView) findViewById(R.id.checkText1);
        checkLabel2 = (TextView) findViewById(R.id.checkText2);
        checkLabel3 = (TextView) findViewById(R.id.checkText3);

        checkImage1 = (ImageView) findViewById(R.id.imageCheck1);
        checkImage2 = (ImageView) findViewById(R.id.imageCheck2);
        checkImage3 = (ImageView) findViewById(R.id.imageCheck3);
    }
    
    /**
     * Two-button prompt. The negative button has no listener, so it only closes the dialog and
     * leaves the permissions unchanged.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getResources().getText(R.string.perm_1), onClickListener).setNegativeButton
                (getResources().getText(R.string.perm_2), null).create().show();
    }
    
    /**
     * Writes the current grant state into DeviceUtils slots 0, 1 and 2, in the same order as the
     * request arrays. When all three are already granted, the screen returns result 1 and closes
     * before the user taps anything.
     */
    private void checkPermissions()
    {
        DeviceUtils.setPermissionGranted(0, android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        DeviceUtils.setPermissionGranted(1, android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        DeviceUtils.setPermissionGranted(2, android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

        if (DeviceUtils.areAllGranted()) {
            setResult(1, new Intent());
            finish();
    }
    }

    /**
     * Paints each row from its DeviceUtils flag. The guard checks checkImage1 only, because
     * bindViews fills all six views together.
     */
    private void updateCheckColors()
    {
        if (checkImage1 != null) {
            if (DeviceUtils.isCameraGranted()) {
                checkImage1.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkGreen));
                checkLabel1.setTextColor(getResources().getColor(R.color.colorPrimaryDarkGreen));
            } else {
                checkImage1.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkRed));
                checkLabel1.setTextColor(getResources().getColor(R.color.colorPrimaryDarkRed));
            }
            if (DeviceUtils.isStorageGranted()) {
                checkImage2.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkGreen));
                checkLabel2.setTextColor(getResources().getColor(R.color.colorPrimaryDarkGreen));
            } else {
                checkImage2.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkRed));
                checkLabel2.setTextColor(getResources().getColor(R.color.colorPrimaryDarkRed));
            }
            if (DeviceUtils.isPhoneStateGranted()) {
                checkImage3.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkGreen));
                checkLabel3.setTextColor(getResources().getColor(R.color.colorPrimaryDarkGreen));
            } else {
                checkImage3.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkRed));
                checkLabel3.setTextColor(getResources().getColor(R.color.colorPrimaryDarkRed));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The result codes let the caller tell the exits apart: 1 after all grants, -1 after back.
        setResult(-1, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.debug(tag, "PermissionActivity starting");
        // Set content view
        setContentView(R.layout.activity_permission);

        bindViews();
        
        // This first colouring uses the flags as they already stand. onResume repaints them after
        // checkPermissions refreshes them.
        updateCheckColors();
        
        // Tint the system bars on KitKat.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setTintColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        continueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Asks for all three at once with request code 1. The answer arrives in
                // onRequestPermissionsResult.
                android.support.v4.app.ActivityCompat.requestPermissions(PermissionActivity.this,
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE
                        },
                        1);

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, skips the loop and
                // goes straight to the all-granted check.
                if (grantResults.length > 0) {
                    // i indexes both grantResults and the DeviceUtils slots, so the request array
                    // order must stay camera, storage, phone state.
                    for (int i = 0; i != grantResults.length;  i++) {
                        DeviceUtils.setPermissionGranted(i, grantResults[i] == PackageManager.PERMISSION_GRANTED);
                        // Runtime permissions exist from API 23. A denial with no rationale to
                        // show leaves the app settings page as the way to grant it.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && (grantResults[i] == PackageManager.PERMISSION_DENIED) ) {
                            if (!shouldShowRequestPermissionRationale(permissions[i])) {
                                showPermissionDialog(getResources().getText(R.string.perm_3).toString(), new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The package: URI opens this app's own details screen,
                                        // launched with request code 2.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                                                .parse("package:" + getPackageName()));
                                        startActivityForResult(intent, 2);
                                    }
                                });
                                // Returning here leaves results after index i unrecorded.
                                // checkPermissions in onResume reads them again later.
                                return;
                            }
                        }
                    }
                }
                
                if (DeviceUtils.areAllGranted()) {
                    setResult(1, new Intent());
                    finish();
                }
                
                return;
            }
            // A permissions result with request code 2 sends a fresh request for all three under
            // code 1.
            case 2:
            {
                android.support.v4.app.ActivityCompat.requestPermissions(PermissionActivity.this,
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE
                        },
                        1);
                return;
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs after onCreate and on every return, including from the settings page. If everything
        // is granted by then, the screen finishes here.
        checkPermissions();
        updateCheckColors();
    }
}
