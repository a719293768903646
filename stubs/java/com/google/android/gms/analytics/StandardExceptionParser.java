// Stand-in for StandardExceptionParser of the Google Analytics library of Google Play services (not served
// by any registry). Only what the app calls; the package list is not used.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /** "Class (@Where:method:line) {thread}" for the root cause, like the library's. */
    public String getDescription(String threadName, Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        StackTraceElement[] trace = t.getStackTrace();
        // Uses the top frame; the library picks the first frame in the app's packages, ignored
        // here.
        String where = trace.length == 0 ? "" : String.format(" (@%s:%s:%d)",
                trace[0].getClassName().substring(trace[0].getClassName().lastIndexOf('.') + 1),
                trace[0].getMethodName(), trace[0].getLineNumber());
        return t.getClass().getSimpleName() + where + (threadName == null ? "" : " {" + threadName + "}");
    }
}
