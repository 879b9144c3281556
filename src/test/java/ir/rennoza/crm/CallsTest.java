/*
 * Tests how MainActivity's WebBridge reacts to the page's call state. A ring in the background
 * posts a call notification with answer and decline actions, and CallActivity shows the caller and
 * sends its button presses back to the page as aren-call events. An active call routes audio
 * through AudioRouter, and callPhoto fetches the caller's picture. Each test starts from a
 * launcher whose saved server is SERVER, whose page counts as started under it, and whose bridge
 * is enabled with no call. end clears the state again and stops and destroys the activity, because
 * AudioRouter and CallState hold static fields that the tests read.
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
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;

import app.ui.AudioRouter;
import app.ui.HttpFetcher;
import app.ui.CallState;
import app.ui.WebBridge;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import standin.CrmServer;

/** The page's call state: notification, call screen, audio route and caller photo. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Saved as the server and used as the prefix of the started page, so the page and the saved
     * server share one origin.
     */
    static final String SERVER = "http://127.0.0.1:8765/";

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    WebBridge bridge;

    @Before
    public void start() {
        // A fresh process: no activity of an earlier test counts as started.
        ArenApp.visibleActivityCount = 0;
        app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the value is written before the activity is built and reads
        // it.
        app.getSharedPreferences("aren", 0).edit().putString("server", SERVER).commit();
        // Granted so the call notification may be posted on API levels that require this
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.web;
        // The page reaches the bridge under the name "ArenApp"; the tests call its methods
        // directly, as the page would.
        bridge = (WebBridge) shadowOf(web).getJavascriptInterface("ArenApp");
        // Reports a page of the saved server as started, so the bridge sees the page at that
        // origin.
        shadowOf(web).getWebViewClient().onPageStarted(web, SERVER + "Dashboard", null);
        bridge.enabled = true;
        // The page starts with no call.
        bridge.callState("", "", "");
    }

    @After
    public void end() {
        bridge.callState("", "", "");
        // A test may have stopped the activity already; pausing and stopping only while it still
        // counts as visible keeps the controller from stepping through them twice.
        if (ArenApp.visibleActivityCount > 0) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    static String event(String name) {
        // Builds the exact script the bridge evaluates for a call action, so assertions can
        // compare it with getLastEvaluatedJavascript. For example, event("reject") gives
        // window.dispatchEvent(new CustomEvent('aren-call',{detail:"reject"})).
        return "window.dispatchEvent(new CustomEvent('aren-call',{detail:\"" + name + "\"}))";
    }

    Notification callNotification() {
        // The call notification is posted with no tag under id 7301; null means none is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(null, 7301);
    }

    /**
     * Goes through the background ring and its actions, then a lock deferred during a call, then
     * the one-time offer of the full-screen setting.
     */
    @Test
    public void incomingCallInTheBackgroundPostsTheCallNotification() throws Exception {
        // In the foreground the page rings itself: no notification.
        bridge.callState("incoming", "Ali Rezaei", "0912");
        assertNull(callNotification());
        bridge.callState("", "", "");

        // Stopping the activity drops the visible count to zero, which makes the next ring a
        // background one.
        controller.pause().stop();
        bridge.callState("incoming", "Ali Rezaei", "0912");
        Notification n = callNotification();
        assertNotNull(n);
        assertEquals("aren.calls", n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertNotNull(n.fullScreenIntent);
        assertEquals("Ali Rezaei", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The number is shown in Persian digits, so the expected text goes through the same
        // converter.
        assertEquals(HttpFetcher.toPersianDigits("0912"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the Intent inside the PendingIntent without sending it.
        Intent answer = shadowOf((PendingIntent) n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
        assertEquals(CallActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("answer", answer.getStringExtra("voipCall"));

        // Decline from the notification: it goes and the page hears "reject".
        ((PendingIntent) n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).send();
        // The decline is handled through the main looper, so the looper is drained before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(callNotification());
        assertEquals(event("reject"), shadowOf(web).getLastEvaluatedJavascript());

        // Another state cancels it.
        bridge.callState("incoming", "Ali Rezaei", "0912");
        assertNotNull(callNotification());
        bridge.callState("active", "Ali Rezaei", "0912");
        assertNull(callNotification());

        // With biometric on, the call screen's softphone button brings the app back: the lock waits for the call.
        app.getSharedPreferences("aren", 0).edit().putBoolean("biometric", true).commit();
        // Built with no intent, the screen shows the current call, which is the active one here.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class).setup().get();
        // Index 3 of the active row is the softphone button; pressing it finishes the call screen
        // and starts the launcher.
        button(screen.activeRow, 3).performClick();
        assertTrue(screen.isFinishing());
        // The intent the call screen started is delivered to the existing launcher as it comes
        // back from the background.
        controller.restart().newIntent(shadowOf(screen).getNextStartedActivity()).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.locked);
        // voipLocked records that a lock is owed but put off while the call runs.
        assertTrue(activity.voipLocked);
        // The empty state ends the call and shows the lock that was put off for it.
        bridge.callState("", "", "");
        assertFalse(activity.voipCallActive);
        assertFalse(activity.voipLocked);
        assertTrue(activity.locked);
        // Unlocked, the next return from the background locks again.
        activity.unlock();
        // A full background round trip: pause, stop, restart, resume.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.locked);
        // The ring had no full-screen screen: the setting is offered once, its button opens it.
        assertFalse(app.getSharedPreferences("aren", 0).contains("fsiNeeded"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the system screen for full-screen intent permission,
        // identified by this action.
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void callScreenShowsTheCallerAndItsButtonsWork() {
        // The "internal" scope is shown as the "Internal" label checked below.
        bridge.callScope("internal");
        bridge.callState("incoming", "علی رضایی زاده", "+98912");
        // Opened with voipCall "open", unlike the notification's "answer" action.
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class).putExtra("voipCall", "open")).setup();
        CallActivity screen = call.get();
        // Name and number both go through toPersianDigits, so Latin digits such as those in +98912
        // are shown in Persian form.
        assertEquals(HttpFetcher.toPersianDigits("علی رضایی زاده"), screen.nameView.getText().toString());
        assertEquals(HttpFetcher.toPersianDigits("+98912"), screen.numberView.getText().toString());
        // The surname suffix is skipped for the initials.
        assertEquals("ع\u200cر", screen.avatar.getText().toString());
        assertEquals(View.VISIBLE, screen.scopeView.getVisibility());
        assertEquals("Internal", screen.scopeView.getText().toString());

        // Answer: the page hears it; the row goes so it can't be pressed twice.
        button(screen.incomingRow, 0).performClick();
        // Answering evaluates the answer event in the page.
        assertEquals(event("answer"), shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(View.GONE, screen.incomingRow.getVisibility());

        bridge.callState("active", "", "");
        // Draining the looper lets the screen apply the new state and swap the incoming row for
        // the active row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.activeRow.getVisibility());
        // Answer again once active: ignored.
        web.evaluateJavascript("0", null);
        screen.answerIncomingCall();
        assertEquals("0", shadowOf(web).getLastEvaluatedJavascript());

        screen.muteButton.performClick();
        assertEquals(event("mute"), shadowOf(web).getLastEvaluatedJavascript());
        // A minute and five seconds into the call, the status line shows its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // "active-muted" keeps the call active with the microphone muted, so the mute label
        // switches to its muted text.
        bridge.callState("active-muted", "", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("صدا قطع است", screen.muteLabel.getText().toString());
        assertEquals("در تماس · " + HttpFetcher.toPersianDigits("01:05"), screen.status.getText().toString());

        // speakerOn is static and may carry over from another test, so the expected values are
        // derived from whatever it was before the click.
        boolean speaker = AudioRouter.speakerOn;
        screen.speakerButton.performClick();
        assertEquals(!speaker, AudioRouter.speakerOn);
        assertEquals(speaker ? "بلندگو" : "بلندگو روشن", screen.speakerLabel.getText().toString());

        // Index 2 of the active row hangs up and also finishes the screen.
        button(screen.activeRow, 2).performClick();
        assertEquals(event("hangup"), shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(screen.isFinishing());
        call.pause().stop().destroy();

        // A new ring: decline sends "reject" and closes; a screen still open closes when the call ends.
        bridge.callState("incoming", "Ali", "0912");
        // Both screens are built with no intent and show the same ringing call.
        CallActivity declined = Robolectric.buildActivity(CallActivity.class).setup().get();
        CallActivity open = Robolectric.buildActivity(CallActivity.class).setup().get();
        // Index 1 of the incoming row declines; index 0 answered the call earlier.
        button(declined.incomingRow, 1).performClick();
        assertEquals(event("reject"), shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(declined.isFinishing());
        assertFalse(open.isFinishing());
        bridge.callState("", "", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(open.isFinishing());
    }

    static View button(android.widget.LinearLayout row, int i) {
        // Each child of a row is a container whose first child is the clickable button.
        return ((android.view.ViewGroup) row.getChildAt(i)).getChildAt(0);
    }

    static AudioDeviceInfo device(int type, int id) {
        // The id is written into the device's internal mPort.mHandle.mId field, which getId
        // reports, so devices can be told apart by id.
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(d, "mPort"), "mHandle"), "mId", id);
        return d;
    }

    @Test
    public void activeCallRoutesAudioAndSetSpeakerSwitchesIt() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        ShadowAudioManager shadow = shadowOf(audio);
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1);
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2);
        // Only the earpiece (id 1) and the speaker (id 2) are offered at first.
        shadow.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        AtomicInteger heard = new AtomicInteger();
        // Counts route changes; the listener is a Kotlin Function0 because routeListeners holds
        // Kotlin lambdas.
        Function0<Unit> listener = () -> { heard.incrementAndGet(); return Unit.INSTANCE; };
        AudioRouter.routeListeners.add(listener);

        // Ringing routes nothing.
        bridge.callState("incoming", "", "0912");
        assertFalse(AudioRouter.enabled);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // Active: the earpiece, since the callSpeaker setting is off.
        bridge.callState("active", "", "0912");
        assertTrue(AudioRouter.enabled);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // Id 1 is the earpiece made above.
        assertEquals(1, audio.getCommunicationDevice().getId());
        assertFalse(bridge.isSpeaker());

        // The page turns the speaker on: route and listeners follow.
        int before = heard.get();
        bridge.setSpeaker(true);
        assertTrue(bridge.isSpeaker());
        assertEquals(2, audio.getCommunicationDevice().getId());
        // The listeners heard at least one change.
        assertTrue(heard.get() > before);

        // A wired headset comes with the speaker off: it wins over the earpiece.
        bridge.setSpeaker(false);
        shadow.addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3), true);
        shadowOf(Looper.getMainLooper()).idle();
        // The headset has id 3, and the router switches to it once the main looper has run.
        assertEquals(3, audio.getCommunicationDevice().getId());

        // The end of the call tears the route down.
        bridge.callState("", "", "");
        assertFalse(AudioRouter.enabled);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // Removed so the static listener list does not keep this test's counter.
        AudioRouter.routeListeners.remove(listener);

        // "busy" with the callSpeaker setting on goes to the speaker.
        app.getSharedPreferences("aren", 0).edit().putBoolean("callSpeaker", true).commit();
        bridge.callState("busy", "", "");
        // Id 2 is the speaker.
        assertEquals(2, audio.getCommunicationDevice().getId());
        // Cleared so the route is torn down before end runs.
        bridge.callState("", "", "");
    }
    @Test
    public void callPhotoFetchesOwnHostImagesForTheCallScreen() throws Exception {
        CrmServer server = CrmServer.start(0);
        try {
            // The server's URL with a trailing slash becomes the saved server, and its host
            // decides which photo URLs are fetched.
            app.getSharedPreferences("aren", 0).edit().putString("server", server.url + "/").commit();
            bridge.callState("incoming", "Ali", "0912");
            // Another host's picture is not fetched.
            bridge.callPhoto("http://elsewhere.invalid/Photo/1.png");
            // The own host's one is, off the UI thread.
            bridge.callPhoto(server.url + "/Photo/7.png");
            // The fetch runs off the UI thread, so the loop waits up to 5 s and drains the main
            // looper so the result can arrive.
            long until = System.currentTimeMillis() + 5000;
            while (CallState.callAvatar == null && System.currentTimeMillis() < until) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(CallState.callAvatar);
            // Exactly one request reached /Photo: the other host's URL caused none.
            assertEquals(1, server.count("/Photo"));
            // The same photo again: ignored.
            bridge.callPhoto(server.url + "/Photo/7.png");
            // Gives a second fetch time to reach the server if one had been started.
            Thread.sleep(200);
            assertEquals(1, server.count("/Photo"));

            ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class,
                    new Intent(app, CallActivity.class).putExtra("voipCall", "open")).setup();
            // The photo view shows because CallState.callAvatar is set.
            assertEquals(View.VISIBLE, call.get().avatarPhoto.getVisibility());
            call.pause().stop().destroy();
            // An empty URL clears the stored photo.
            bridge.callPhoto("");
            assertNull(CallState.callAvatar);
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop();
        }
    }
}
