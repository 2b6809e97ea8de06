// Stand-in for the Fyber ads SDK, written for this app's own calls.
package com.fyber.requesters;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;

/** Shared by the requesters: answers with a placeholder address on the main looper. */
final class WallIntents {
    private WallIntents() {
    }

    static void answer(final RequestCallback callback, String kind) {
        Uri uri = new Uri.Builder()
                .scheme("https")
                .authority("wall.invalid")
                .appendPath(kind)
                .appendQueryParameter("appid", orEmpty(Fyber.getAppId()))
                .appendQueryParameter("uid", orEmpty(Fyber.getUserId()))
                .build();
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdAvailable(intent);
            }
        });
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
