// Stand-in for the Fyber ads SDK, written for this app's own calls.
package com.fyber.reporters.a;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the install referrer and its sub id in SharedPreferences. */
public class a {
    static final String PREFS = "fyber_install_referrer";
    static final String KEY_REFERRER = "referrer";
    static final String KEY_SUB_ID = "sub_id";

    private final SharedPreferences prefs;

    public a(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the referrer. */
    public void d(String referrer) {
        prefs.edit().putString(KEY_REFERRER, referrer).commit();
    }

    /** Stores the sub id; null removes it. */
    public void c(String subId) {
        prefs.edit().putString(KEY_SUB_ID, subId).commit();
    }

    public String getReferrer() {
        return prefs.getString(KEY_REFERRER, null);
    }

    public String getSubId() {
        return prefs.getString(KEY_SUB_ID, null);
    }
}
