// Stand-in for the Fyber ads SDK, written for this app's own calls.
package com.fyber.requesters;

import android.content.Context;

public class OfferWallRequester {
    private final RequestCallback callback;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    /** Answers onAdAvailable on the main looper with an intent opening the offer wall. */
    public void request(Context context) {
        // Never answers onAdNotAvailable or onRequestError, unlike Fyber's own requester.
        WallIntents.answer(callback, "offerwall");
    }
}
