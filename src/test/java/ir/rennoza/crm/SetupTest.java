/*
 * Drives the setup screen through Robolectric against two local CrmServer instances, started
 * before each test and stopped after it, and reads results back from the "aren" shared preferences
 * and from AppPrefs. Each test reaches SetupActivity in one of two ways: through openSetup, which
 * launches MainActivity with no saved server and follows the intent it starts, or by building
 * SetupActivity directly. connect types an address and presses Go. finish then polls the
 * connecting flag while draining the main looper, so every assertion after a connect sees the
 * finished check, its saved preferences and any activity or dialog it produced.
 */
package ir.rennoza.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import app.ui.AppPrefs;
import app.ui.ServerEntry;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.CrmServer;

/** The setup screen, reached from the launcher with no saved server, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * Two servers let the tests switch between distinct addresses; each has its own url and counts
     * the requests made to each path.
     */
    CrmServer one;
    CrmServer two;
    SharedPreferences prefs;

    @Before
    public void startServers() throws Exception {
        one = CrmServer.start(0);
        two = CrmServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // The same preferences file the app writes; the keys read here are server, serverTitle,
        // lastUrl and insecure.
        prefs = context.getSharedPreferences("aren", 0);
    }

    @After
    public void stopServers() {
        // Runs after every test, failing ones included, so no server outlives its test.
        one.stop();
        two.stop();
    }

    /** Launcher with no server leads to SetupActivity, which is then started as asked. */
    SetupActivity openSetup() {
        // setup() runs the launcher through create, start and resume; with no server saved it must
        // start SetupActivity, which is then built from that very intent so any extras it carries
        // reach the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SetupActivity.class, next).setup().get();
    }

    /** Types the address, presses Go and waits for the check to finish. */
    void connect(SetupActivity setup, String address) throws Exception {
        // The check is triggered through the editor action, as the keyboard's Go key would trigger
        // it, so the listener on urlInput is exercised rather than a method called directly.
        setup.urlInput.setText(address);
        setup.urlInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        finish(setup);
    }

    /**
     * The check finishes off the main thread and posts back, so this loop sleeps and drains the
     * main looper up to 500 times at 20 ms, about 10 seconds, and stops early once connecting is
     * false; if it is still true, the assertion fails the test. When connecting was never set, as
     * with a blank address, it returns at once.
     */
    void finish(SetupActivity setup) throws Exception {
        for (int i = 0; i < 500 && setup.connecting; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(setup.connecting);
    }

    /**
     * Reads the saved server list through the app's own AppPrefs accessor rather than through raw
     * preference keys.
     */
    List<ServerEntry> servers() {
        return new AppPrefs(RuntimeEnvironment.getApplication()).getServers();
    }

    @Test
    public void connectSavesServerAndOpensMain() throws Exception {
        SetupActivity setup = openSetup();
        // The trailing slash is typed on purpose: the stored server must equal one.url, so the
        // slash is stripped before saving.
        connect(setup, one.url + "/");
        assertEquals(one.url, prefs.getString("server", ""));
        assertEquals("Aren CRM", prefs.getString("serverTitle", ""));
        Intent main = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masks the intent flags down to these two, so other flags the activity adds don't break
        // the comparison; both must be set so the setup screen is not left under MainActivity in
        // the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(setup.isFinishing());
        // At least one request to the version path shows the address was checked against the
        // server before it was saved.
        assertTrue(one.count("/MobileApp/Version") > 0);

        // A second server goes first; the last URL is cleared only when the server changed.
        prefs.edit().putString("lastUrl", one.url + "/Dashboard").commit();
        // Built without an intent, unlike openSetup, because a server is now saved.
        SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
        connect(again, two.url);
        // Connecting to two changes the server, so lastUrl, which pointed into one, is emptied.
        assertEquals("", prefs.getString("lastUrl", null));
        // Switching back to one is another change. lastUrl is then set again and one is chosen a
        // second time; the server is unchanged, so the value must survive.
        connect(Robolectric.buildActivity(SetupActivity.class).setup().get(), one.url);
        prefs.edit().putString("lastUrl", one.url + "/Tasks").commit();
        connect(Robolectric.buildActivity(SetupActivity.class).setup().get(), one.url);
        assertEquals(one.url + "/Tasks", prefs.getString("lastUrl", null));
        // Connections went one, two, one, one, and the list holds two entries with one first, so a
        // reconnect moves an address to the front instead of adding a duplicate.
        List<ServerEntry> saved = servers();
        assertEquals(2, saved.size());
        assertEquals(one.url, saved.get(0).url);
        assertEquals(two.url, saved.get(1).url);
        assertEquals(one.url, prefs.getString("server", ""));
    }

    @Test
    public void errorsHaveTheirOwnMessages() throws Exception {
        SetupActivity setup = openSetup();
        // Nothing listens on port 1.
        connect(setup, "http://127.0.0.1:1");
        // Each message is matched by a fragment of its Persian text, so rewording the strings
        // means updating these fragments.
        String unreachable = setup.errorText.getText().toString();
        assertTrue(unreachable.contains("دسترسی نیست"));
        // The stand-in answers under this address, but it is not the system there (404).
        connect(setup, one.url + "/other");
        String notSystem = setup.errorText.getText().toString();
        assertTrue(notSystem.contains("پاسخ داد"));
        assertEquals(View.VISIBLE, setup.errorText.getVisibility());
        // An empty field asks for the address and checks nothing.
        connect(setup, "  ");
        assertTrue(setup.errorText.getText().toString().contains("وارد کنید"));
        // None of the three attempts saved a server or started an activity.
        assertEquals("", prefs.getString("server", ""));
        assertEquals(null, shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void untrustedCertificateAsksThenTrusts() throws Exception {
        // A separate HTTPS server, stopped in the finally block even when an assertion fails.
        CrmServer https = CrmServer.startHttps(0);
        try {
            SetupActivity setup = openSetup();
            connect(setup, https.url);
            // connect returns once checking is over; the certificate failure leaves a confirmation
            // dialog showing instead of an error text.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Cancel only closes the dialog.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After cancelling, no host is marked insecure and no server is saved.
            assertFalse(prefs.contains("insecure"));
            assertEquals("", prefs.getString("server", ""));

            connect(setup, https.url);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Accepting the dialog starts a new check, so finish waits again before the results
            // are read.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            finish(setup);
            assertTrue(prefs.getStringSet("insecure", null).contains("127.0.0.1"));
            assertEquals(https.url, prefs.getString("server", ""));
            assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        } finally {
            https.stop();
        }
    }

    @Test
    public void longPressRemovesSavedServer() throws Exception {
        AppPrefs appPrefs = new AppPrefs(RuntimeEnvironment.getApplication());
        // Three entries: two share one.url under different titles, and one has an empty title.
        appPrefs.saveServers(java.util.Arrays.asList(new ServerEntry(one.url, "One"),
                new ServerEntry(two.url, ""), new ServerEntry(one.url, "One again")));
        SetupActivity setup = openSetup();
        // Each saved entry gets its own row, duplicates included.
        assertEquals(3, setup.recentList.getChildCount());
        setup.recentList.getChildAt(0).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<ServerEntry> saved = servers();
        // Removing the first row dropped both entries with one.url, leaving only two's.
        assertEquals(1, saved.size());
        assertEquals(two.url, saved.get(0).url);
        assertEquals(1, setup.recentList.getChildCount());
        // A tap on a saved server connects to it.
        setup.recentList.getChildAt(0).performClick();
        finish(setup);
        assertEquals(two.url, prefs.getString("server", ""));
    }
}
