// Stand-in for the Fyber ads SDK, written for this app's own calls.
package com.fyber.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fyber.reporters.a.a;

/** Keeps the install referrer of the broadcast; subclasses may do more. */
public class InstallReferrerReceiver extends BroadcastReceiver {
    public InstallReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        new a(context).d(referrer != null ? referrer : "");
    }
}
