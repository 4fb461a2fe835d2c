/*
 * Stand-in for Crashlytics (a crash-report service that Maven Central does not serve): the
 * exception goes to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
