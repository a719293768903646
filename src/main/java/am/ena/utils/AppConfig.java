package am.ena.utils;

import am.ena.smartmeter.BuildConfig;

/**
 * Build values, set on every start. versionCode is stored in val4; debug is the flag every stored
 * procedure gets, true only for debug builds.
 */
public class AppConfig {

    public static int versionCode;
    public static boolean debug;

    public AppConfig() {
        versionCode = BuildConfig.VERSION_CODE;
        debug = BuildConfig.DEBUG;
    }
}
