/*
 * Install-referrer receiver that logs the incoming referrer, reads its utm_content query
 * parameter, and passes the full referrer to d and that value to c on an a built from the context.
 */
package org.talvalio.hunters

import android.content.Context
import android.content.Intent
import android.net.UrlQuerySanitizer
import com.fyber.receivers.InstallReferrerReceiver
import com.fyber.reporters.a.a
import com.fyber.utils.FyberLogger

class FixedInstallReferrerReceiver : InstallReferrerReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val referrer = intent.extras?.getString("referrer").orEmpty()
    FyberLogger.i("InstallReferrerReceiver", "Received install referrer. Persisting data. Package name: " + context.packageName + ". Install referrer: " + referrer)
    val sanitizer = UrlQuerySanitizer()
    // Without this, parameters the sanitizer has not registered, including utm_content, would be
    // dropped.
    sanitizer.allowUnregisteredParamaters = true
    sanitizer.parseQuery(referrer)
    val subId = sanitizer.getValue("utm_content")
    FyberLogger.i(this.javaClass.simpleName, "SubID extracted from received referrer: $subId")
    a(context).let {
      it.d(referrer)
      it.c(subId)
    }
  }
}
