// Stand-in for the Fyber ads SDK, written for this app's own calls.
package com.fyber;

import android.content.Context;

public final class Fyber {
    private static String startedAppId;
    private static String startedUserId;

    private final String appId;
    private String userId;

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Context context) {
        return new Fyber(appId);
    }

    public Fyber withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * The token is ignored in this stub, unlike Fyber, which keeps it.
     */
    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    public void start() {
        synchronized (Fyber.class) {
            startedAppId = appId;
            startedUserId = userId;
        }
    }

    /** App id of the last start(), or null before any. */
    public static synchronized String getAppId() {
        return startedAppId;
    }

    /** User id of the last start(), or null before any. */
    public static synchronized String getUserId() {
        return startedUserId;
    }
}
