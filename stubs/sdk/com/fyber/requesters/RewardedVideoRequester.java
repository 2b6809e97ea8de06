// Stand-in for the Fyber ads SDK, written for this app's own calls.
package com.fyber.requesters;

import android.content.Context;

public class RewardedVideoRequester {
    private final RequestCallback callback;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    /** Answers onAdAvailable on the main looper with an intent opening the video. */
    public void request(Context context) {
        // Never answers onAdNotAvailable or onRequestError, unlike Fyber's own requester.
        WallIntents.answer(callback, "video");
    }
}
