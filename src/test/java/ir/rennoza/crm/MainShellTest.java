/*
 * Drives MainActivity under Robolectric to check the shell around its WebView. It covers the jump
 * to setup when no server is saved, restoring the last page, the JavaScript bridge and progress
 * bar, the offline view, certificate prompts, link routing, downloads, back navigation and the
 * biometric lock. Most tests call start, which writes the server and last URL into the "aren"
 * preferences before building the activity, then call the WebViewClient's callbacks directly
 * through the WebView's shadow. The preferences must be written first because the activity acts on
 * them during setup, as the launcher test shows.
 */
package ir.rennoza.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import app.ui.BackScriptCallback;
import app.ui.DownloadHandler;
import app.ui.NavClickListener;
import app.ui.WebBridge;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 2 and 4: start from the launcher, page load and bridge, offline page, certificates, links, downloads, back, teaser. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    /**
     * Written without a trailing slash, so the home page the activity loads is SERVER plus "/".
     */
    static final String SERVER = "http://127.0.0.1:8765";

    MainActivity activity;
    WebView web;
    WebViewClient client;

    /**
     * Writes both values with commit, so they are stored before the activity is built, then builds
     * and sets up a fresh activity. client is left null when web is null, so a run that finishes
     * right away does not throw here.
     */
    void start(String server, String lastUrl) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("aren", 0).edit().putString("server", server).putString("lastUrl", lastUrl).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.web;
        client = web == null ? null : shadowOf(web).getWebViewClient();
    }

    /**
     * A minimal main-frame GET with a user gesture and no headers, which is all the URL-based
     * client callbacks under test need.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /**
     * Counts proceed and cancel calls instead of acting on them, so a test can see which choice
     * the certificate dialog passed on.
     */
    static class Handler extends SslErrorHandler {
        int proceeded, cancelled;
        @Override public void proceed() { proceeded++; }
        @Override public void cancel() { cancelled++; }
    }

    @Test
    public void launcherOpensSetupWithoutServerAndLoadsTheSavedOne() {
        // An empty server sends the user to SetupActivity and finishes this activity.
        start("", "");
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        start(SERVER, "");
        assertEquals(SERVER + "/", shadowOf(web).getLastLoadedUrl());
        // ArenApp: counters follow the activity, the channels the app posts to exist.
        assertTrue(ArenApp.inForeground);
        // A count above zero shows the app counted this activity as visible once setup resumed it.
        assertTrue(ArenApp.visibleActivityCount > 0);
        android.app.NotificationManager nm = activity.getSystemService(android.app.NotificationManager.class);
        // Each id is passed as the assertion message, so a failure names the missing channel.
        for (String id : new String[]{"aren.notify", "aren.calls", "aren.live", "aren.livecalls"}) {
            assertTrue(id, nm.getNotificationChannel(id) != null);
        }
        // The last page of the same server is opened again; one of another host is not.
        start(SERVER, SERVER + "/Customers/5");
        assertEquals(SERVER + "/Customers/5", shadowOf(web).getLastLoadedUrl());
        // A restored page other than home marks the activity as being on a sub page.
        assertTrue(activity.onSubPage);
        // A saved page on a different host is ignored, and home is loaded instead.
        start(SERVER, "http://other.example/x");
        assertEquals(SERVER + "/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bridgeAndScriptOnOwnHostOnlyAndProgressFollows() {
        start(SERVER, "");
        // The bridge is registered under the name "ArenApp", and the test reads its state
        // directly.
        WebBridge bridge = (WebBridge) shadowOf(web).getJavascriptInterface("ArenApp");
        // Starting a page on the saved server turns the bridge on, ties it to the app origin and
        // injects the script that defines window.__arenApp.
        client.onPageStarted(web, SERVER + "/Dashboard", null);
        assertTrue(bridge.enabled);
        assertEquals(activity.appOrigin, bridge.pageOrigin);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__arenApp"));
        // A marker is evaluated first, so the foreign page start below is shown to inject nothing:
        // the last evaluated script stays the marker.
        web.evaluateJavascript("marker", null);
        client.onPageStarted(web, "https://other.example/page", null);
        assertFalse(bridge.enabled);
        assertEquals("marker", shadowOf(web).getLastEvaluatedJavascript());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Progress below 100 shows the bar with that value; at 100 it is hidden.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        assertEquals(40, activity.progress.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, activity.progress.getVisibility());
    }

    @Test
    public void failedPageShowsOfflineViewWithRetryAndChangeSystem() {
        start(SERVER, "");
        // A null error is passed because only the request URL matters here; the offline text ends
        // with the server's host and port.
        client.onReceivedError(web, request(SERVER + "/Reports"), null);
        assertEquals(View.VISIBLE, activity.offline.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.offlineText)).getText().toString().endsWith("127.0.0.1:8765"));
        // Index 0 of the offline buttons retries the failed URL, and index 1 opens setup.
        new NavClickListener(activity, 0).onClick(null);
        assertEquals(View.GONE, activity.offline.getVisibility());
        assertEquals(SERVER + "/Reports", shadowOf(web).getLastLoadedUrl());
        new NavClickListener(activity, 1).onClick(null);
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A failing restored page falls back to home instead of the offline view.
        start(SERVER, SERVER + "/Gone");
        client.onReceivedError(web, request(SERVER + "/Gone"), null);
        // Idling runs work posted to the main looper, so the fallback to home has happened before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.offline.getVisibility());
        assertEquals(SERVER + "/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void certificateErrorAsksAndRemembersTrustedHost() {
        start(SERVER, "");
        // The certificate error is for a host other than the saved server, so the user is asked.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), "https://crm.office.lan/x");
        Handler cancelled = new Handler();
        client.onReceivedSslError(web, cancelled, error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles so the dialog's button handlers have run before the handler counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.cancelled);
        Handler trusted = new Handler();
        client.onReceivedSslError(web, trusted, error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, trusted.proceeded);
        // Remembered: the next error of that host proceeds without asking.
        Handler again = new Handler();
        // The dialog count is taken first, so an unchanged count after the call proves no new
        // dialog was shown.
        int dialogs = ShadowDialog.getShownDialogs().size();
        client.onReceivedSslError(web, again, error);
        assertEquals(1, again.proceeded);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void linksStayOrLeave() {
        start(SERVER, "");
        // false leaves the load to the WebView, since the URL is on the app's own server.
        assertFalse(client.shouldOverrideUrlLoading(web, request(SERVER + "/Customers")));
        // tel, mailto and foreign https links are handed to other apps with DIAL, SENDTO and VIEW
        // intents.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+98211234")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:a@b.ir")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/doc")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/doc", view.getDataString());
        // The flag is set so that coming back from the outside app does not show the lock, as the
        // biometric test checks.
        assertTrue(activity.ignoreLockOnResume);
    }

    @Test
    public void downloadsGoToDownloadManagerWithCookies() {
        start(SERVER, "");
        // The cookie is set for the server so the download request can be checked for it.
        CookieManager.getInstance().setCookie(SERVER, "sid=42");
        DownloadHandler handler = new DownloadHandler(activity);
        // blob and data URLs are not queued with DownloadManager, so no id is recorded.
        handler.onDownloadStart("blob:" + SERVER + "/1", "UA", null, "text/plain", 3);
        handler.onDownloadStart("data:text/plain;base64,QQ==", "UA", null, "text/plain", 1);
        assertEquals(0, activity.downloadIds.size());
        // An http download is queued once; its title is taken from the filename in the content
        // disposition.
        handler.onDownloadStart(SERVER + "/files/report.pdf", "UA", "attachment; filename=report.pdf", "application/pdf", 100);
        assertEquals(1, activity.downloadIds.size());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(activity.downloadIds.iterator().next());
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        // The request headers must carry the server's cookie, so the download is made with the
        // user's session.
        assertTrue(shadow.getRequestHeaders().toString().contains("sid=42"));
        assertEquals("report.pdf", shadow.getTitle().toString());
    }

    @Test
    public void backClosesPageOverlayThenHistoryThenTwiceToLeave() {
        start(SERVER, "");
        // Advances the main looper five seconds, so delayed work started during setup has run
        // before the back steps are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The callback receives the back script's result as a JSON string, quotes included.
        BackScriptCallback back = new BackScriptCallback(activity);
        shadowOf(web).setCanGoBack(true);
        // "closed" means the page handled back itself, so the WebView history is left alone.
        back.onReceiveValue("\"closed\"");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        // "none" with history available goes back one page.
        back.onReceiveValue("\"none\"");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // With no history, the first "none" only shows a toast, and a second "none" finishes the
        // activity.
        back.onReceiveValue("\"none\"");
        assertFalse(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("دوباره"));
        back.onReceiveValue("\"none\"");
        assertTrue(activity.isFinishing());
    }

    /**
     * Fragment tag the biometric library uses for its prompt; the test looks the prompt up by it.
     */
    static final String PROMPT = "androidx.biometric.BiometricFragment";

    @Test
    public void biometricLockAsksOnOpenAndReturnButNotAfterOwnTrips() {
        Context context = RuntimeEnvironment.getApplication();
        // The biometric preference makes the lock view cover the page as soon as the activity
        // opens.
        context.getSharedPreferences("aren", 0).edit().putString("server", SERVER).putBoolean("biometric", true).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(View.VISIBLE, activity.lockView.getVisibility());
        activity.unlock();
        // Leaving the app, the system closes the prompt; on return the prompt is started again by itself.
        controller.pause().stop();
        // Calls the prompt fragment's error callback by reflection, as the system does when it
        // closes the prompt. Idling then lets the fragment be removed.
        ReflectionHelpers.callInstanceMethod(activity.getSupportFragmentManager().findFragmentByTag(PROMPT), "onAuthenticationError",
                ClassParameter.from(int.class, 5), ClassParameter.from(CharSequence.class, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PROMPT));
        // Coming back to the app shows the lock again and starts a new prompt without any user
        // action.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.lockView.getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PROMPT));
        activity.unlock();
        // After a trip the app started itself, the lock stays hidden on return.
        activity.ignoreLockOnResume = true;
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.lockView.getVisibility());
    }
}
