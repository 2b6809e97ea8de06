// Stand-in for the AdGate Media offer wall SDK, written for this app's own calls.
package com.adgatemedia.sdk.classes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

public final class AdGateMedia {
    private static final AdGateMedia INSTANCE = new AdGateMedia();

    private AdGateMedia() {
    }

    public static AdGateMedia getInstance() {
        return INSTANCE;
    }

    /** Opens the wall for the wall code and user id as an ACTION_VIEW of a placeholder address. */
    public void showOfferWall(Activity activity, String wallCode, String userId,
            Map<String, String> subids) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("wall.invalid")
                .appendPath("adgate")
                .appendPath(wallCode == null ? "" : wallCode)
                .appendQueryParameter("uid", userId == null ? "" : userId);
        if (subids != null) {
            for (Map.Entry<String, String> entry : subids.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
    }
}
