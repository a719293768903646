// Stand-in for Tracker of the Google Analytics library of Google Play services (not served by any
// registry). Only what the app calls: a(hit) sends a hit, b(name) sets the screen name (&cd).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private String screenName;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void a(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        if (screenName != null) params.put("&cd", screenName);
        Log.i("GAv4", "queued " + params);
        synchronized (analytics) {
            analytics.queued.add(params);
        }
    }

    public void b(String name) {
        screenName = name;
    }
}
