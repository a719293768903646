/*
 * Keeps one process-wide manager that creates and caches a Google Analytics tracker per target.
 * initialize must run exactly once before getInstance: getInstance throws before it, and a second
 * initialize also throws. getTracker builds the APP tracker from the global_tracker XML on the
 * first request and returns the cached one afterwards, all under the class or instance lock.
 */
package am.ena.smartmeter;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages Google Analytics tracker instances and configures
 * them as required for the application.
 */
public final class AnalyticsTrackers {


	private static AnalyticsTrackers instance;
	/**
	 * Holds one tracker per target; entries are added on first request and never removed.
	 */
	private final Map<TrackerTarget, Tracker> trackers = new HashMap<>();
	private final Context appContext;
	
	/**
	 * An enumeration of the targets for which Google Analytics trackers 
	 * can be created.
	 */
	public enum TrackerTarget {
		APP,
	}
	
	
	/**
	 * Returns the singleton instance of the analytics tracker manager.
	 * You must call {@link #initialize(Context)} on the application context before using this.
	 * 
	 * @return the AnalyticsTrackers singleton
	 * @throws IllegalStateException if called before {@link #initialize(Context)}
	 */
	public static synchronized AnalyticsTrackers getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Call initialize() before getInstance()");
		}
		return instance;
	}
	
	/**
	 * Initializes the singleton instance with the given application context.
	 * 
	 * @param context Application context
	 */
	public static synchronized void initialize(Context context) {
		if(instance != null) {
			throw new IllegalStateException("Extra call to initialize analytics trackers");
		}
		instance = new AnalyticsTrackers(context);
	}

    private AnalyticsTrackers(Context context) {
        // Stores the application context, so the singleton does not hold on to whatever activity
        // was passed in.
        this.appContext = context.getApplicationContext();
    }


	/**
	 * Gets the Tracker for the specified target, creating it if necessary.
	 * @param target Enumerated type of the target
	 * @return the tracker
	 */
	public synchronized Tracker getTracker(TrackerTarget target) {
		// The check and the creation run under the instance lock, so two threads asking for the
		// same target get the same Tracker.
		if (!trackers.containsKey(target)) {
			Tracker tracker;
			switch (target) {
			case APP:
				tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.global_tracker);
				break;
			default:
				throw new IllegalArgumentException("Unhandled analytics target "+target);
			}
			trackers.put(target, tracker);
		}
		return trackers.get(target);
	}
}
