// Stand-in for GoogleAnalytics of the Google Analytics library of Google Play services (not served by any
// registry). Only what the app calls. Hits are kept in memory and logged; nothing leaves the machine.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /** Hits waiting for dispatchLocalHits(), and hits sent by it. */
    public final List<Map<String, String>> queued = new ArrayList<>();
    public final List<Map<String, String>> sent = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Ignores the XML resource, unlike the library, whose tracker takes its settings from that
     * configuration file.
     */
    public Tracker newTracker(int xmlRes) {
        return new Tracker(this);
    }

    /** Sends what is queued. */
    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : queued) Log.i("GAv4", "sent " + hit);
        sent.addAll(queued);
        queued.clear();
    }
}
