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
    private String setting7        = "";
    private String setting8        = "";
    private String setting5        = "";
    private String setting6        = "";
    private String serverAddress;
    private boolean errorReport;
    private boolean background;
    private final String imei;
    private SharedPreferences prefs;

    public AppSettings(Context context) {
        AppLog.error(tag, "AppSettings starting");
        Map<String, String> tmpSettings = new HashMap();
        Map<String, String> tmpMap = MyApp.database.queryIdentValues("SELECT * FROM Settings");

        tmpSettings.putAll(tmpMap);
        serverAddress = tmpSettings.get("val1") == null ? "" : tmpSettings.get("val1");
        errorReport   = tmpSettings.get("val2").equals("1");
        background    = tmpSettings.get("val3").equals("1");
        setting5      = tmpSettings.get("val5");
        setting6      = tmpSettings.get("val6");
        setting7      = tmpSettings.get("val7");
        setting8      = tmpSettings.get("val8");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = telephonyManager.getDeviceId();
        AppLog.error(tag, "imei = " + imei);
        prefs =  context.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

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

        String strCheck = background ? "1" : "0";

        AppLog.error(tag, "setBackground strCheck = " + strCheck);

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

        MyApp.debugMode = b;
    }

    public boolean getErrorReport() {
        return this.errorReport;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public void setUsername(String username) {
        this.username = username;

    }

    public String getImei() {
        return imei;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSetting5(String sSetting5) {
        this.setting5 = sSetting5;

        MyApp.database.putString("Value", this.setting5);
        MyApp.database.update("Settings", "Ident", "val5");
    }


    public boolean hasServerAddress() {
        return !this.serverAddress.isEmpty() && this.serverAddress.length() > 0;
    }

    public String getUsername() {
        return this.username;
    }

    public void setSetting6(String sSetting6) {

        this.setting6 = sSetting6;

        MyApp.database.putString("Value", this.setting6);
        MyApp.database.update("Settings", "Ident", "val6");
    }

    public String getPassword() {
        return this.password;
    }

    public void setSetting7(String sSetting7) {
        this.setting7 = sSetting7;

        MyApp.database.putString("Value", this.setting7);
        MyApp.database.update("Settings", "Ident", "val7");
    }

    public boolean hasStoredCredentials() {
        return !MyApp.settings.getUsername().isEmpty() && !MyApp.settings.getPassword().isEmpty();
    }

    public void setSetting8(String sSetting8) {
      this.setting8 = sSetting8;

        MyApp.database.putString("Value", this.setting8);
        MyApp.database.update("Settings", "Ident", "val8");
    }

    public boolean hasCredentials() {
        return !this.username.isEmpty() && !this.password.isEmpty();
    }

    public boolean hasAllSettings() {
        return !this.setting5.isEmpty() && !this.setting6.isEmpty() && !this.setting7.isEmpty() && !this.setting8.isEmpty();
    }

    public String getSetting5() {
        return this.setting5;
    }

    public String getSetting6() {
        return this.setting6;
    }

    public String getSetting7() {
        return this.setting7;
    }

    public String getSetting8() {
        return this.setting8;
    }
}
