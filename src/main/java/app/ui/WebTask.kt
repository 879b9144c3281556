/*
 * Packs three UI jobs into one Runnable chosen by mode: printing a page (0), requesting location
 * for a callback id (1) and scrolling a page list (any other value; the PageListBuilder
 * constructor fixes it at 2). The private constructor stores owner and payload untyped, and run
 * casts them back by mode. Each mode must therefore be paired with the matching owner and payload
 * types.
 */
package app.ui

import android.content.Context
import android.net.Uri
import android.print.PrintManager
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toast
import kotlin.math.max

class WebTask private constructor(
    private val mode: Int,
    private val owner: Any,
    private val payload: Any,
    private val flag: Boolean,
) : Runnable {

    constructor(owner: WebBridge, payload: String, flag: Boolean, mode: Int) : this(mode, owner, payload, flag)

    constructor(flag: Boolean, owner: PageListBuilder, payload: LinearLayout) : this(2, owner, payload, flag)

    override fun run() {
        when (mode) {
            0 -> {
                val bridge = owner as WebBridge
                val url = payload as String
                val activity = bridge.activity
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val pageTitle = activity.web.title
                val jobName = "Acme Portal - " + (pageTitle ?: "چاپ")
                // When flag is false, a same-host URL is loaded into a new offscreen WebView that
                // shares the visible view's user agent and uses PrintPageClient. Otherwise the
                // visible page is measured with pageSizeScript and printed through PrintCallback.
                if (!flag && Uri.parse(url).host == activity.appHost) {
                    Toast.makeText(activity, "آماده\u200cسازی چاپ…", Toast.LENGTH_SHORT).show()
                    val offscreen = WebView(activity)
                    offscreen.settings.javaScriptEnabled = true
                    offscreen.settings.domStorageEnabled = true
                    offscreen.settings.userAgentString = activity.web.settings.userAgentString
                    offscreen.webViewClient = PrintPageClient(activity, printManager, jobName)
                    offscreen.loadUrl(url)
                } else {
                    activity.web.evaluateJavascript(activity.pageSizeScript, PrintCallback(activity, printManager, jobName))
                }
            }
            1 -> {
                val bridge = owner as WebBridge
                val callbackId = payload as String
                bridge.activity.requestLocation(callbackId, flag)
            }
            else -> {
                val pageList = owner as PageListBuilder
                val container = payload as LinearLayout
                if (flag) {
                    // With flag true, only the stored scroll offset is restored.
                    pageList.scroller.scrollTo(0, PageListBuilder.savedScrollY)
                    return
                } else {
                    val selectedCell = pageList.selectedCell
                    if (selectedCell != null) {
                        var y = 0
                        var v: View? = selectedCell
                        // Sums each view's top up the parent chain until it reaches the container
                        // or a non-View parent, then centres the cell. For example, y 900 with
                        // scroller height 600 and cell height 100 gives 650, while y 100 gives
                        // -150, which is clamped to 0.
                        while (v != null && v !== container) {
                            y += v.top
                            val parent = v.parent
                            v = if (parent is View) parent else null
                        }
                        pageList.scroller.scrollTo(0, max(0, y - (pageList.scroller.height - selectedCell.height) / 2))
                    }
                    return
                }
            }
        }
    }
}
