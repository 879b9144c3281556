/*
 * Checks the device token path against a CrmServer. The page saves a token through WebBridge,
 * DeviceTokenStore keeps it encrypted, and LiveService starts. The service reads the server's
 * event stream with that token, turns events into notifications, reconnects, and stops when the
 * server answers 401. FeedPoller and the WorkManager job that FileIO.refresh schedules are checked
 * on the notification feed and its per-account cursor. setUp installs a keystore provider, resets
 * the static visibility flags and saves a server on a free port as the server; tearDown destroys
 * any started service and stops the server.
 */
package ir.rennoza.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.ui.DeviceTokenStore;
import app.ui.FeedPoller;
import app.ui.WebBridge;
import io.FileIO;

import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.AndroidKeyStoreProvider;
import standin.CrmServer;

/** Device token, live event stream and background notification feed, against the CRM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * A token the bridge accepts: 35 ASCII characters, so its stored form is 12 + 35 + 16 = 63
     * bytes.
     */
    static final String TOKEN = "17.abcdefghijklmnopqrstuvwxyz-_0123";

    Application app;
    CrmServer server;
    SharedPreferences prefs;
    ShadowNotificationManager notes;
    ServiceController<LiveService> service;

    @Before
    public void setUp() throws Exception {
        // Installed first, so key operations in this process have a keystore provider to use.
        AndroidKeyStoreProvider.install();
        // Activities other test classes left started don't count as a screen showing here.
        ArenApp.visibleActivityCount = 0;
        // Reset together with the count, so the app counts as in the background until a test
        // starts an activity.
        ArenApp.inForeground = false;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = CrmServer.start(0);
        prefs = app.getSharedPreferences("aren", 0);
        prefs.edit().putString("server", server.url).commit();
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    /**
     * Polls for up to 15 s, draining the main looper between checks so posted work can run; it
     * fails with "timed out" once the deadline passes.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Starts the app from its launcher with the stand-in's page open; returns the page's bridge. */
    ActivityController<MainActivity> launch(WebBridge[] bridgeOut, String pageUrl) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = controller.get().web;
        shadowOf(web).getWebViewClient().onPageStarted(web, pageUrl, null);
        bridgeOut[0] = (WebBridge) shadowOf(web).getJavascriptInterface("ArenApp");
        bridgeOut[0].enabled = true;
        return controller;
    }

    String stored() {
        // The encrypted token is kept in Base64 under key "t" in "aren_device"; null means nothing
        // is stored.
        return app.getSharedPreferences("aren_device", 0).getString("t", null);
    }

    @Test
    public void savingATokenStoresItEncryptedAndStartsTheLiveService() {
        WebBridge[] bridge = new WebBridge[1];
        launch(bridge, server.url + "/Dashboard");
        // A malformed value is refused, and nothing is stored.
        bridge[0].saveDeviceToken("not a token");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stored());

        bridge[0].saveDeviceToken(TOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        byte[] raw = Base64.decode(stored(), Base64.NO_WRAP);
        // 12-byte IV, then the ciphertext with its 16-byte GCM tag; the token itself is not in it.
        assertEquals(12 + TOKEN.length() + 16, raw.length);
        assertFalse(new String(raw).contains("abcdefghij"));
        // loadToken decrypts the stored bytes back to the original token.
        assertEquals(TOKEN, DeviceTokenStore.instance.loadToken(app));
        // Saving a valid token also starts LiveService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LiveService.class.getName(), started.getComponent().getClassName());

        // A page of another origin can neither replace nor clear it.
        WebView web = bridge[0].activity.web;
        // The page now reports another origin, so the save and clear that follow are ignored.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://other.example/x", null);
        bridge[0].saveDeviceToken("18.zyxwvutsrqponmlkjihgfedcba");
        bridge[0].clearDeviceToken();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TOKEN, DeviceTokenStore.instance.loadToken(app));

        // Back on the server's origin, clearing removes the stored token.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.url + "/Dashboard", null);
        bridge[0].clearDeviceToken();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stored());
    }

    @Test
    public void liveServiceTurnsEventsIntoNotificationsAndStopsWhenRevoked() throws Exception {
        WebBridge[] bridge = new WebBridge[1];
        ActivityController<MainActivity> main = launch(bridge, server.url + "/Dashboard");
        bridge[0].saveDeviceToken(TOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop(); // the app goes to the background

        // Events are queued before the service is built, so its first connection receives them.
        server.addEvent(1, "call", "Reza", "0912", "/Calls", "c1");
        server.addEvent(2, "info", "Task", "New task", "/Tasks/2", "");
        // Flags 0 and start id 1.
        service = Robolectric.buildService(LiveService.class, new Intent(app, LiveService.class)).create().startCommand(0, 1);
        // The wait ends when event 2's notification (tag "live", id 2) is up; event 1 is then
        // checked as the ring notification 7301.
        await(() -> notes.getNotification("live", 2) != null);
        Notification call = notes.getNotification(null, 7301);
        assertNotNull(call);
        assertEquals("call", call.category);
        // The stream request carries the token in x-aren-device, along with the device model.
        assertEquals(TOKEN, server.lastEventsHeaders.get("x-aren-device"));
        assertNotNull(server.lastEventsHeaders.get("x-aren-device-model"));
        // hello switched the foreground notification to the connected text
        assertTrue(notes.getNotification(null, 7321).extras.getCharSequence("android.title").toString().contains("\u0645\u062a\u0635\u0644"));

        // A broken payload and a repeat of id 2 are skipped, so "live" 2 keeps the title "Task".
        // The missed event for call c1 posts "missed-c1" 7322 and ends the ring.
        server.addEvent(3, "notification", "{broken");
        server.addEvent(2, "info", "Task again", "dup", "/", "");
        server.addEvent(4, "missed", "", "", "/Calls", "c1");
        await(() -> notes.getNotification("missed-c1", 7322) != null);
        assertNull(notes.getNotification(null, 7301)); // the ring ended
        assertEquals("Task", notes.getNotification("live", 2).extras.getCharSequence("android.title").toString());

        // A dropped stream comes back (LIVE_RECONNECT skips the back-off) and asks for what follows id 4.
        server.dropStreams();
        service.withIntent(new Intent(LiveService.ACTION_RECONNECT)).startCommand(0, 2);
        // last-event-id 4 is the highest id received, so the stream resumes after it.
        await(() -> server.streamConnections >= 2 && "4".equals(server.lastEventsHeaders.get("last-event-id")));

        // Another network becomes the default: the stream reconnects at once.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Network 99 is reported as available to every registered callback.
            callback.onAvailable(ShadowNetwork.newInstance(99));
        }
        await(() -> server.streamConnections >= 3);

        // A new ring, opened from its notification: the app opens on its page and the ring ends.
        server.addEvent(5, "call", "Sara", "0913", "/Calls", "c2");
        await(() -> notes.getNotification(null, 7301) != null);
        // Delivering the notification's content intent to the launcher ends the ring.
        main.newIntent(shadowOf(notes.getNotification(null, 7301).contentIntent).getSavedIntent());
        assertNull(notes.getNotification(null, 7301));

        // 401: the device is revoked, the token is cleared and the service stops.
        server.eventsStatus = 401;
        server.dropStreams();
        // Both the cleared token and stopSelf are awaited.
        await(() -> stored() == null && shadowOf(service.get()).isStoppedBySelf());
    }

    boolean poll() throws Exception {
        // runBlocking drives the suspend pollFeed; its Boolean result tells whether the poll
        // succeeded.
        return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> FeedPoller.pollFeed(app, cont));
    }

    long cursor() {
        // The cursor key ends in server|user, so it belongs to this account; -1 means none is
        // saved.
        return prefs.getLong("notificationCursor_" + server.url + "|u1", -1);
    }

    @Test
    public void feedPollPostsEachNewItemOnceWithASummary() throws Exception {
        prefs.edit().putString("notificationUser", "u1").putBoolean("notify", true).commit();
        server.addFeedItem(1, "Old", "old item", "/Notifications");
        assertTrue(poll()); // first poll for this server and user: nothing posted, cursor moves
        assertEquals(1, cursor());
        assertEquals(0, notes.size());

        server.addFeedItem(2, "Invoice", "paid", "/Invoices/2");
        server.addFeedItem(3, "Task", "due", "/Tasks/3");
        assertTrue(poll());
        assertEquals("Invoice", notes.getNotification("feed", 2).extras.getCharSequence("android.title").toString());
        assertNotNull(notes.getNotification("feed", 3));
        assertNotNull(notes.getNotification("feed", 7340)); // summary
        assertEquals(3, cursor());
        assertTrue(poll());
        // Still three notifications, for items 2 and 3 and the summary.
        assertEquals(3, notes.size()); // nothing posted twice

        server.feedStatus = 401;
        // A 401 ends the poll as a success that changes nothing.
        assertTrue(poll()); // ends quietly
        server.feedStatus = 200;
        server.feedNotJson = true;
        // A body that is not JSON is a failure: false is returned and the cursor stays at 3.
        assertFalse(poll()); // a failure, cursor kept
        assertEquals(3, cursor());

        server.feedNotJson = false;
        server.addFeedItem(4, "Other", "x", "/");
        // onFeed runs while the server answers, so the user changes in the middle of the poll.
        server.onFeed = () -> prefs.edit().putString("notificationUser", "u2").commit();
        assertTrue(poll()); // account changed during the poll: nothing saved or posted
        assertEquals(3, cursor());
        assertNull(notes.getNotification("feed", 4));
    }

    @Test
    public void refreshSchedulesThePollingThroughWorkManager() throws Exception {
        prefs.edit().putString("notificationUser", "u1").putBoolean("notify", true).commit();
        server.addFeedItem(5, "A", "a", "/");
        // WorkManager keeps one instance per process; an earlier test's one holds that test's
        // application. Dropped, it is made again on demand from ArenApp's configuration.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            java.lang.reflect.Field instance = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The device is online on a validated network (what the CONNECTED constraint waits for).
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Sets these capabilities on the active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // With notify on, refresh enqueues the unique polling work.
        FileIO.refresh(app);
        WorkManager work = WorkManager.getInstance(app);
        // A feed request and a cursor of 5 show the job ran; as this account's first poll, it
        // moves the cursor without posting.
        await(() -> server.count("/Notifications/Feed") > 0 && cursor() == 5);
        List<WorkInfo> infos = work.getWorkInfosForUniqueWork(FileIO.WORK_NAME).get();
        // One work entry under the unique name, and it is not finished.
        assertEquals(1, infos.size());
        assertFalse(infos.get(0).getState().isFinished());

        prefs.edit().putBoolean("notify", false).commit();
        // With notify off, refresh cancels the work.
        FileIO.refresh(app);
        await(() -> {
            // get() may throw while the query runs; that counts as not cancelled yet, and the wait
            // goes on.
            try {
                return work.getWorkInfosForUniqueWork(FileIO.WORK_NAME).get().get(0).getState() == WorkInfo.State.CANCELLED;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
