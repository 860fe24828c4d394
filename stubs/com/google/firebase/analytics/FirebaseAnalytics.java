/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), a usage-statistics
 * service that can't be had here: it only writes the screens shown to the Android log.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i("Analytics", "screen " + screenName);
    }
}
