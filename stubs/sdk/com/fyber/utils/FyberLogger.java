// Stand-in for the Fyber ads SDK, written for this app's own calls.
package com.fyber.utils;

import android.util.Log;

public final class FyberLogger {
    private FyberLogger() {
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
