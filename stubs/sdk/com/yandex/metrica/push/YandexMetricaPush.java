// Stand-in for the AppMetrica push SDK, written for this app's own calls. No push service here.
package com.yandex.metrica.push;

import android.content.Context;

public final class YandexMetricaPush {
    private YandexMetricaPush() {
    }

    public static void init(Context context) {
    }
}
