// Stand-in for the AppMetrica (YandexMetrica) analytics SDK, written for this app's own calls.
package com.yandex.metrica;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class YandexMetrica {
    static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";
    private static final String TAG = "YandexMetrica";

    private static Context context;
    private static final List<BroadcastReceiver> pending = new ArrayList<>();

    private YandexMetrica() {
    }

    public static synchronized void activate(Context context, String apiKey) {
        YandexMetrica.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        for (BroadcastReceiver receiver : pending) {
            register(receiver);
        }
        pending.clear();
    }

    /**
     * Does nothing here, unlike AppMetrica, which tracks activity sessions.
     */
    public static void enableActivityAutoTracking(Application application) {
    }

    /**
     * Only writes to logcat here; AppMetrica sends the event to its servers.
     */
    public static void reportEvent(String eventName, String jsonValue) {
        Log.d(TAG, "event " + eventName + " " + jsonValue);
    }

    /** Passes install-referrer broadcasts to the given receivers. */
    public static synchronized void registerReferrerBroadcastReceivers(BroadcastReceiver... receivers) {
        for (BroadcastReceiver receiver : receivers) {
            if (context == null) {
                pending.add(receiver);
            } else {
                register(receiver);
            }
        }
    }

    private static void register(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(INSTALL_REFERRER_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
