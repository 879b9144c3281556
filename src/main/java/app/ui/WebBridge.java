/*
 * JavaScript interface for a WebView page. Each call from the page's script hands its arguments to
 * a task run on MainActivity's UI thread, because WebView invokes these methods on its own
 * background thread. All methods except isSpeaker and setRefreshable do nothing while enabled is
 * false. The device-token methods also require pageOrigin to equal the activity's appOrigin, and
 * openShare is the only call that blocks to return a result.
 */
package app.ui;

import android.webkit.JavascriptInterface;

import app.work.TaskRunnable;
import ir.rennoza.crm.MainActivity;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class WebBridge {

    public final MainActivity activity;
    /**
     * Volatile because it is read on the WebView's bridge thread, so writes made from other
     * threads become visible there.
     */
    public volatile boolean enabled;

    /**
     * Starts empty, which makes the token methods return until a non-empty origin matching
     * appOrigin is set.
     */
    public volatile String pageOrigin;

    public WebBridge(MainActivity activity){
        this.activity = activity;
        pageOrigin = "";
    }

    @JavascriptInterface
    public void shareFile(String base64, String name, String mime, String text) {
        if (!enabled) return;
        activity.runOnUiThread(new BackgroundTask(this, base64, name, mime, text, 0));
    }

    @JavascriptInterface
    public boolean openShare(String url, String name, String text) {
        if (!enabled) return false;
        // The callable runs on the UI thread while this bridge thread waits for its Boolean.
        FutureTask<Boolean> task = new FutureTask<>(new ShareCallable(this, url, name, text));
        activity.runOnUiThread(task);
        // waits up to four seconds for the UI thread's answer
        try {
            return task.get(4, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout, an interruption or an exception in the callable all report false to the
            // page; a timed-out task can still run later on the UI thread.
            return false;
        }
    }

    @JavascriptInterface
    public void share(String title, String text, String url) {
        if (!enabled) return;
        activity.runOnUiThread(new CallActionTask(this, title, text, url, 1));
    }

    @JavascriptInterface
    public void print(String url, boolean landscape) {
        if (!enabled) return;
        activity.runOnUiThread(new WebTask(this, url, landscape, 0));
    }

    // Stored token

    @JavascriptInterface
    public void saveDeviceToken(String token) {
        if (!enabled) return;
        // only a page from the app's own origin may manage the device token
        if (pageOrigin.length() == 0 || !pageOrigin.equals(activity.appOrigin)) return;
        // Just accept real tokens only.
        if (!DeviceTokenStore.isValidToken(token)) return;
        activity.runOnUiThread(new ActionTask(this, token, 1));
    }

    @JavascriptInterface
    public void clearDeviceToken() {
        if (!enabled) return;
        // Same origin rule as saveDeviceToken, but with no token to check.
        if (pageOrigin.length() == 0 || !pageOrigin.equals(activity.appOrigin)) return;
        activity.runOnUiThread(new StateTask(this, 1));
    }

    @JavascriptInterface
    public void pageShown() {
        if (!enabled) return;
        activity.runOnUiThread(new StateTask(this, 0));
    }

    @JavascriptInterface
    public void callState(String status, String name, String number) {
        if (!enabled) return;
        activity.runOnUiThread(new CallActionTask(this, status, name, number, 0));
    }

    @JavascriptInterface
    public void setSpeaker(boolean on) {
        if (!enabled) return;
        activity.runOnUiThread(new SpeakerModeTask(this, on));
    }

    @JavascriptInterface
    public boolean isSpeaker() {
        // Answered straight from a static field, with no enabled check and no UI-thread hop.
        return AudioRouter.speakerOn;
    }

    // Misc

    @JavascriptInterface
    public void pageInfo(String json) {
        if (!enabled) return;
        activity.runOnUiThread(new ActionTask(this, json, 0));
    }

    @JavascriptInterface
    public void locate(String id, boolean highAccuracy) {
        if (!enabled) return;
        activity.runOnUiThread(new WebTask(this, id, highAccuracy, 1));
    }

    @JavascriptInterface
    public void setRefreshable(boolean allow) {
        // Written directly from the bridge thread, with no enabled check and no posting to the UI
        // thread.
        activity.refreshAllowed = allow;
    }

    @JavascriptInterface
    public void callPhoto(String url) {
        if (!enabled) return;
        activity.runOnUiThread(new ActionTask(this, url, 2));
    }

    @JavascriptInterface
    public void saveFile(String base64, String name, String mime) {
        if (!enabled) return;
        activity.runOnUiThread(new CallActionTask(this, base64, name, mime, 2));
    }

    @JavascriptInterface
    public void callScope(String scope) {
        if (!enabled) return;
        activity.runOnUiThread(new TaskRunnable(this, scope));
    }
}
