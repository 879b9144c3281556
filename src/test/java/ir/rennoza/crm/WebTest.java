/*
 * Drives the launcher activity under Robolectric against a saved server address and checks four
 * bridge features: share links that leave through an installed messenger, how long the teaser
 * overlay stays up, printing, and location answers. Before each test, start() saves the server in
 * the "aren" preferences ahead of building the activity, then takes the WebView, its client and
 * the JavaScript interface registered as "ArenApp", and simulates a page start on the server's
 * host. Tests call bridge methods directly and read the results through Robolectric shadows:
 * started intents, evaluated JavaScript, toasts and the main looper's clock.
 */
package ir.rennoza.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import app.ui.TeaserOverlay;
import app.ui.WebBridge;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Links, teaser overlay, print and location, from the launcher activity with a saved server. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * The trailing slash lets SERVER + "Dashboard" form a path on the same host.
     */
    static final String SERVER = "http://127.0.0.1:8765/";

    MainActivity activity;
    WebView web;
    WebViewClient client;
    WebBridge bridge;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the server is stored before the activity below reads
        // its preferences.
        context.getSharedPreferences("aren", 0).edit().putString("server", SERVER).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.web;
        client = shadowOf(web).getWebViewClient();
        bridge = (WebBridge) shadowOf(web).getJavascriptInterface("ArenApp");
        // The page of the app's own host starts: the bridge opens for it.
        client.onPageStarted(web, SERVER + "Dashboard", null);
        // Set explicitly as well, so every test below runs with the bridge open.
        bridge.enabled = true;
    }

    /**
     * Registers a package with only its name, which is enough for the package manager shadow to
     * report it as installed.
     */
    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void messengerLinksLeaveThroughTheMessenger() {
        install("org.telegram.messenger");
        install("com.whatsapp");
        // By the app's name: the text and url parameters become the message.
        assertTrue(bridge.openShare("https://t.me/share/url?url=https%3A%2F%2Fx.ir%2Fa&text=Hi+there", "Telegram", ""));
        // getNextStartedActivity takes the intent off the shadow's queue, so each later call sees
        // only newer starts, and null means nothing was started.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.telegram.messenger", sent.getPackage());
        assertEquals("Hi there\nhttps://x.ir/a", sent.getStringExtra(Intent.EXTRA_TEXT));
        // By the link's host, with the page's own text.
        assertTrue(bridge.openShare("https://api.whatsapp.com/send?phone=98912", "", "Order 12"));
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Order 12", sent.getStringExtra(Intent.EXTRA_TEXT));
        // An app that is not installed: nothing leaves.
        assertFalse(bridge.openShare("https://unknown.example/x", "NoSuchApp", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void teaserLeavesOncePageIsUpNoSoonerThan800ms() {
        TeaserOverlay overlay = activity.splash;
        assertNotNull(overlay);
        assertNotNull(overlay.container.getParent());
        client.onPageFinished(web, SERVER + "Dashboard");
        // The time already spent since the overlay started; idling 750 - shown then leaves the
        // clock 750 ms after that start, still under the 800 ms floor.
        long shown = SystemClock.elapsedRealtime() - overlay.startTime;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750 - shown));
        assertNotNull("still up before 800 ms", overlay.container.getParent());
        // Another 1000 ms carries the clock well past 800 ms, so the overlay is removed and the
        // activity drops its reference.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(overlay.container.getParent());
        assertNull(activity.splash);
    }

    @Test
    public void printUsesThePageSizeOrASeparateWebView() {
        bridge.print(SERVER + "Invoices/12", true);
        // Printing with the second argument true first asks the page for its size through this
        // script.
        assertEquals(activity.pageSizeScript, shadowOf(web).getLastEvaluatedJavascript());
        ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // Reset first, so the assertion below proves that the callback itself sets the flag.
        activity.ignoreLockOnResume = false;
        callback.onReceiveValue("\"A5 landscape\"");
        assertTrue(activity.ignoreLockOnResume);
        // The value arrives quoted because evaluateJavascript hands back a JSON-encoded result.
        PrintAttributes attributes = MainActivity.printAttributesFor("\"A5 landscape\"");
        assertEquals(PrintAttributes.MediaSize.ISO_A5.asLandscape(), attributes.getMediaSize());
        // A size the code does not know: A4 portrait.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, MainActivity.printAttributesFor("\"banana\"").getMediaSize());
        // A frame of the own host is printed from a separate WebView.
        bridge.print(SERVER + "Invoices/12?embed=1", false);
        // The toast is posted to the main looper, so it only shows after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0686\u0627\u067e\u2026", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locateAnswersExactlyOnceOrWithTheError() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.7);
        here.setLongitude(51.4);
        here.setAccuracy(8f);
        bridge.locate("g1", true);
        locations.simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(web).getLastEvaluatedJavascript();
        // The answer carries the request id, a flag, latitude, longitude, accuracy and a null
        // error.
        assertTrue(answer, answer.contains("__arenGeo(\"g1\",true,35.7,51.4,8.0,null)"));
        Location later = new Location(here);
        later.setLatitude(10.0);
        // A second fix with a different latitude must not produce new script, because each request
        // is answered only once.
        locations.simulateLocation(later);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("answered once", answer, shadowOf(web).getLastEvaluatedJavascript());
        // No permission: asked; denied, the page gets the error text.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge.locate("g2", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.pendingGeoRequest);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // -1 is PERMISSION_DENIED for both location permissions, which ends the pending request.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{-1, -1});
        assertNull(activity.pendingGeoRequest);
        // On denial the coordinates and accuracy are zeros and the error text fills the last slot.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__arenGeo(\"g2\",false,0,0,0,\"\u0627\u062c\u0627\u0632\u0647"));
    }
}
