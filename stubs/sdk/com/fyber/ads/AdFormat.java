// Stand-in for the Fyber ads SDK, written for this app's own calls.
package com.fyber.ads;

public enum AdFormat {
    OFFER_WALL,
    REWARDED_VIDEO
}
