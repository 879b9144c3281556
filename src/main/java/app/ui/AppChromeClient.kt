/*
 * Handles page-level WebView events for the activity: new windows, geolocation and media
 * permission prompts, load progress and file choosing. When a permission is missing, the callback
 * or chooser parameters are stored on the activity before the system permission request is
 * launched.
 */
package app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.permissions.MediaPermissionRequestTask
import androidx.core.content.ContextCompat
import ir.rennoza.crm.MainActivity

internal class AppChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // The new window gets its own WebView with a MainWebViewClient. Passing it through the
        // transport and sending the message opens the window, and returning true reports that one
        // was created.
        val windowView = WebView(activity)
        windowView.webViewClient = MainWebViewClient(activity)
        (resultMsg.obj as WebView.WebViewTransport).webView = windowView
        resultMsg.sendToTarget()
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // Either location grant is enough. Otherwise the origin and callback wait in pendingGeolocation
        // until the permission result arrives.
        if (
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            // Allows this origin for the current request only; the last argument false means the
            // choice is not remembered.
            callback.invoke(origin, true, false)
        } else {
            activity.pendingGeolocation = Pair(origin, callback)
            activity.locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Runs the handling on the UI thread, whichever thread delivered the request.
        activity.runOnUiThread(MediaPermissionRequestTask(activity, 6, request))
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        if (newProgress >= 100) {
            activity.progress.visibility = View.GONE
        } else {
            activity.progress.visibility = View.VISIBLE
            activity.progress.setProgressCompat(newProgress, true)
        }
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        // An earlier chooser that is still waiting is answered with null first, so its page
        // callback is not left pending when it is replaced.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback
        val acceptTypes = fileChooserParams.acceptTypes
        var accepted = false
        for (type in acceptTypes) {
            if (type.isEmpty() ||
                type.startsWith("image", false) ||
                type == "*/*"
            ) {
                accepted = true
                break
            }
        }
        if (accepted && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.fileChooserParams = fileChooserParams
            activity.mediaPermissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            activity.openFileChooser(fileChooserParams)
        }
        // True tells WebView that the app will answer filePathCallback itself.
        return true
    }
}
