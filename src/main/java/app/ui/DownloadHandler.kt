/*
 * Turns WebView download requests into system DownloadManager jobs saved in a subfolder of the
 * public Downloads directory. It forwards the page's cookies and user agent and records each job
 * id on the activity.
 */
package app.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import ir.rennoza.crm.MainActivity

internal class DownloadHandler(private val activity: MainActivity) : DownloadListener {

    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // blob: and data: URLs are ignored. A null url or userAgent throws here, before the try,
        // so no failure toast is shown.
        if (url!!.startsWith("blob:", false) || url.startsWith("data:", false)) {
            return
        }
        userAgent!!
        try {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val request = DownloadManager.Request(Uri.parse(url))
            val cookie = CookieManager.getInstance().getCookie(url)
            if (cookie != null) {
                // Sending the WebView's cookies lets the download reuse the page's session.
                request.addRequestHeader("Cookie", cookie)
            }
            request.addRequestHeader("User-Agent", userAgent)
            request.setTitle(fileName)
            request.setDescription("Acme Portal")
            request.setMimeType(mimetype)
            // Keeps the notification visible while running and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Acme/$fileName")
            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            activity.downloadIds.add(downloadManager.enqueue(request))
            Toast.makeText(activity, "دریافت «$fileName» آغاز شد", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, "دریافت فایل انجام نشد", Toast.LENGTH_SHORT).show()
        }
    }
}
