/*
 * Downloads a set of remote files one at a time with Volley and writes each into the app's private
 * file storage, then tells a callback whether the whole set finished or failed. Callers queue
 * pairs with addToDownload and then call start. start stores the callback and calls next, which
 * removes one pending pair and issues a GET for it. Each successful write calls next again, so
 * requests run strictly in sequence, and an empty map ends the run through done. A network or
 * write failure goes to error, which stops the queue and reports onError, leaving unstarted pairs
 * in the map.
 */
package org.talvalio.bestapp.net

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import java.util.HashMap

class Downloader {

    private var downloadCallback: DownloadCallback? = null
    /**
     * Pending downloads keyed by local file name, so adding the same local name twice keeps only
     * the later remote URL; entries are removed as each download begins.
     */
    private val downloadList: HashMap<String, FilePair> = HashMap()
    private val context: Context
    private val TAG = "downloader"
    /**
     * One queue serves every file of this downloader; it stops once the downloads end.
     */
    private val queue: RequestQueue

    constructor(context: Context) {
        this.context = context
        // HurlStack makes Volley use HttpURLConnection as its transport.
        this.queue = Volley.newRequestQueue(context, HurlStack())
    }

    fun addToDownload(remoteFile: String, localFile: String) {
        Log.d(TAG, "addToDownload Pair <$remoteFile, $localFile>")
        downloadList[localFile] = FilePair(remoteFile, localFile)
    }

    /**
     * Must come after the addToDownload calls it should cover; with nothing queued it reports
     * onComplete at once.
     */
    fun start(downloadCallback: DownloadCallback) {
        Log.d(TAG, "start")
        this.downloadCallback = downloadCallback
        next()
    }

    private fun next() {
        Log.d(TAG, "next")
        if (downloadList.entries.isEmpty()) {
            done()
        } else if (!downloadList.entries.iterator().hasNext()) {
            done()
        } else {
            // Takes whichever entry the HashMap iterates first, so files are not fetched in the
            // order they were added; removing it before the request starts keeps it from being
            // fetched twice.
            val entry = downloadList.entries.iterator().next()
            downloadList.remove(entry.key)
            val file = entry.value
            download(file.remote, file.local)
        }
    }

    private fun download(mUrl: String, localPath: String) {
        Log.d(TAG, "download<$mUrl, $localPath>")
        val request = InputStreamVolleyRequest(Request.Method.GET, mUrl,
                Response.Listener<ByteArray> { response ->
                    if (response != null) {
                        try {
                            // MODE_PRIVATE replaces any existing file of that name, and use closes
                            // the stream even if write throws.
                            context.openFileOutput(localPath, Context.MODE_PRIVATE).use { it.write(response) }
                            Log.d(TAG, "complete")
                            next()
                        } catch (e: Exception) {
                            Log.d(TAG, "KEY_ERROR: UNABLE TO DOWNLOAD FILE")
                            e.printStackTrace()
                            error()
                        }
                    }
                }, Response.ErrorListener {
            it.printStackTrace()
            error()
        }
        )
        queue.add<ByteArray>(request)
    }

    /**
     * error and done both stop the queue before notifying the callback, so the callback call is
     * the last step of a run.
     */
    private fun error() {
        Log.d(TAG, "error")
        queue.stop()
        downloadCallback?.onError()
    }

    private fun done() {
        Log.d(TAG, "done")
        queue.stop()
        downloadCallback?.onComplete()
    }

    private inner class FilePair {
        internal var remote: String
        internal var local: String

        constructor(remote: String, local: String) {
            this.remote = remote
            this.local = local
        }
    }

    interface DownloadCallback {
        fun onComplete()
        fun onError()
    }

    private inner class InputStreamVolleyRequest(
            method: Int,
            mUrl: String,
            private val mListener: Response.Listener<ByteArray>,
            errorListener: Response.ErrorListener
    ) : Request<ByteArray>(method, mUrl, errorListener) {
        internal var responseHeaders: Map<String, String>? = null

        init {
            // Caching is off so each request fetches the file afresh instead of being answered
            // from Volley's cache.
            setShouldCache(false)
        }

        override fun deliverResponse(response: ByteArray) {
            mListener.onResponse(response)
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
            responseHeaders = response.headers
            // Returns the body bytes unchanged and keeps the headers in responseHeaders.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
        }
    }
}
