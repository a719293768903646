// Stand-in for Tracker of the Google Analytics library of Google Play services (not served by any
// registry). Only what the app calls: send(hit) sends a hit, setScreenName(name) sets the screen name (&cd).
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

    /**
     * Only logs and queues the hit; the library sends it to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        if (screenName != null) params.put("&cd", screenName);
        Log.i("GAv4", "queued " + params);
        synchronized (analytics) {
            analytics.queued.add(params);
        }
    }

    public void setScreenName(String name) {
        screenName = name;
    }
}
