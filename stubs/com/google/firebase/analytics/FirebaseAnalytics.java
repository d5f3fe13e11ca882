// Stand-in for Firebase Analytics (not served here): each event, with its parameters, goes to the
// Android log under the tag FirebaseAnalytics.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Only writes to the log; Firebase Analytics records and uploads events.
        Log.i("FirebaseAnalytics", name + (params == null ? "" : " " + params));
    }

    public static class Event {
        public static final String BEGIN_CHECKOUT = "begin_checkout";
    }
}
