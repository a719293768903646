package am.ena.utils;

import am.ena.smartmeter.BuildConfig;

/**
 * Build values, set on every start. value is the version code (stored in val4); enabled is the
 * flag every stored procedure gets, true only for debug builds.
 */
public class AppConfig {

    public static int value;
    public static boolean enabled;

    public AppConfig() {
        value = BuildConfig.VERSION_CODE;
        enabled = BuildConfig.DEBUG;
    }
}
