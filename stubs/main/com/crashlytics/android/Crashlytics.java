// Stand-in for Crashlytics, which no registry here serves: logs the throwable with android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        // Only logs locally, unlike Crashlytics, which also reports it.
        Log.e("Crashlytics", String.valueOf(throwable.getMessage()), throwable);
    }
}
