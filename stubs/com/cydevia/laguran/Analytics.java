package com.cydevia.laguran;

import android.util.Log;

/**
 * Stand-in for the analytics service, which cannot be had here: each event is one log line.
 */
final class Analytics {

    private Analytics() {
    }

    static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
