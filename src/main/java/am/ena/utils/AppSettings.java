/*
 * Holds the app's runtime configuration and mirrors most of it to the Settings table through
 * MyApp.database. The constructor loads every row once and maps the Ident keys val1 to val8 onto
 * fields. Each persisting setter then changes its field and writes the same key back, so the
 * fields and the table agree only while changes go through these setters. Username and password
 * live in memory only. A SharedPreferences timestamp decides when the server address may be
 * cleared.
 */
package am.ena.utils;

import am.ena.smartmeter.MyApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AppSettings {

    private final String tag = getClass().getSimpleName();
    private String username        = "";
    private String password        = "";
    private String sqlUser         = "";
    private String sqlPassword     = "";
    private String sqlServer       = "";
    private String sqlDatabase     = "";
    /**
     * The constructor never leaves this null (it becomes empty when val1 is absent), which
     * matchesServerAddress and hasServerAddress rely on.
     */
    private String serverAddress;
    private boolean errorReport;
    private boolean background;
    private final String imei;
    private SharedPreferences prefs;

    public AppSettings(Context context) {
        AppLog.error(tag, "AppSettings starting");
        Map<String, String> tmpSettings = new HashMap();
        // The result is keyed by each row's Ident. val2 and val3 must be present, because the
        // lines below call equals on them and would throw otherwise.
        Map<String, String> tmpMap = MyApp.database.queryIdentValues("SELECT * FROM Settings");

        tmpSettings.putAll(tmpMap);
        serverAddress = tmpSettings.get("val1") == null ? "" : tmpSettings.get("val1");
        // Only the exact string "1" counts as true; "0", "true" or anything else gives false.
        errorReport   = tmpSettings.get("val2").equals("1");
        background    = tmpSettings.get("val3").equals("1");
        sqlServer     = tmpSettings.get("val5");
        sqlDatabase   = tmpSettings.get("val6");
        sqlUser       = tmpSettings.get("val7");
        sqlPassword   = tmpSettings.get("val8");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = telephonyManager.getDeviceId();
        AppLog.error(tag, "imei = " + imei);
        prefs =  context.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when a timestamp has been stored and more than one day (86,400,000 ms) has
     * passed since it. Without a stored hashdate the default 0 makes it false, so it is never
     * expired before the first updateHashDate.
     */
    private boolean isHashExpired() {
        long nowInMiliseconds = new java.util.Date().getTime();
        long currentDate = prefs.getLong("hashdate", 0);

        long ONE_DAY_IN_MILLIS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

        return currentDate != 0 && (nowInMiliseconds - currentDate) > ONE_DAY_IN_MILLIS;
    }

    private void updateHashDate() {
        long nowInMiliseconds = new java.util.Date().getTime();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("hashdate", nowInMiliseconds);
        editor.apply();
    }

    public void setBackground(boolean b) {
        this.background = b;

        // Stored as "1" or "0", matching how the constructor parses val3.
        String strCheck = background ? "1" : "0";

        AppLog.error(tag, "setBackground strCheck = " + strCheck);

        // The value is staged with putString before update is called for the Settings row with
        // Ident val3; every persisting setter uses this same two-step order.
        MyApp.database.putString("Value", strCheck);
        MyApp.database.update("Settings", "Ident", "val3");

    }

    public boolean getBackground() {
        return this.background;
    }

    public boolean matchesServerAddress(String s){
        return serverAddress.equals(s);
    }

    public void setServerAddress(String s) {
        // A non-empty address is always stored and restarts the one-day clock; an empty one clears
        // the address only after the clock has expired. Example: stamp at T and an empty s at T+2
        // days, so the address is cleared and the stamp moves to now; an empty s on a fresh
        // install has no stamp and is ignored.
        if (!s.isEmpty() || this.isHashExpired()) {
            this.serverAddress = s;

            MyApp.database.putString("Value", this.serverAddress);
            MyApp.database.update("Settings", "Ident", "val1");

            this.updateHashDate();
        }
    }

    public void setErrorReport(boolean b) {

        this.errorReport = b;

        String strCheck = errorReport ? "1" : "0";

        AppLog.error(tag, "setErrorReport strCheck = " + strCheck);

        MyApp.database.putString("Value", strCheck);
        MyApp.database.update("Settings", "Ident", "val2");

        // Also switches AppLog output, so turning error reports off silences all logging from here
        // on.
        MyApp.debugMode = b;
    }

    public boolean getErrorReport() {
        return this.errorReport;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    /**
     * Username and password are never written to the database, so they are gone when this object
     * is recreated.
     */
    public void setUsername(String username) {
        this.username = username;

    }

    public String getImei() {
        return imei;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSqlServer(String sqlServer) {
        this.sqlServer = sqlServer;

        MyApp.database.putString("Value", this.sqlServer);
        MyApp.database.update("Settings", "Ident", "val5");
    }


    public boolean hasServerAddress() {
        return !this.serverAddress.isEmpty() && this.serverAddress.length() > 0;
    }

    public String getUsername() {
        return this.username;
    }

    public void setSqlDatabase(String sqlDatabase) {

        this.sqlDatabase = sqlDatabase;

        MyApp.database.putString("Value", this.sqlDatabase);
        MyApp.database.update("Settings", "Ident", "val6");
    }

    public String getPassword() {
        return this.password;
    }

    public void setSqlUser(String sqlUser) {
        this.sqlUser = sqlUser;

        MyApp.database.putString("Value", this.sqlUser);
        MyApp.database.update("Settings", "Ident", "val7");
    }

    public boolean hasStoredCredentials() {
        // Reads through the shared MyApp.settings instance rather than this object, so it
        // describes this object only when the two are the same.
        return !MyApp.settings.getUsername().isEmpty() && !MyApp.settings.getPassword().isEmpty();
    }

    public void setSqlPassword(String sqlPassword) {
      this.sqlPassword = sqlPassword;

        MyApp.database.putString("Value", this.sqlPassword);
        MyApp.database.update("Settings", "Ident", "val8");
    }

    public boolean hasCredentials() {
        return !this.username.isEmpty() && !this.password.isEmpty();
    }

    public boolean hasAllSettings() {
        return !this.sqlServer.isEmpty() && !this.sqlDatabase.isEmpty() && !this.sqlUser.isEmpty() && !this.sqlPassword.isEmpty();
    }

    public String getSqlServer() {
        return this.sqlServer;
    }

    public String getSqlDatabase() {
        return this.sqlDatabase;
    }

    public String getSqlUser() {
        return this.sqlUser;
    }

    public String getSqlPassword() {
        return this.sqlPassword;
    }
}
