// Stand-in for the Google Mobile Ads SDK, written for this app's own calls.
package com.google.android.gms.ads.reward;

/**
 * Carries no type or amount here, unlike the Mobile Ads RewardItem.
 */
public class RewardItem {
    public RewardItem() {
    }
}
