package am.ena.utils;

import am.ena.smartmeter.MyApp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Permission state. Index 0 is camera, 1 is storage and 2 is phone state.
 */
public class DeviceUtils {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    private static final boolean[] granted = new boolean[3];

    public static boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(MyApp.getInstance(), permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void setPermissionGranted(int i, boolean b) {
        granted[i] = b;
    }

    public static boolean areAllGranted() {
        return granted[0] && granted[1] && granted[2];
    }

    public static boolean isCameraGranted() {
        return granted[0];
    }

    public static boolean isStorageGranted() {
        return granted[1];
    }

    public static boolean isPhoneStateGranted() {
        return granted[2];
    }
}
