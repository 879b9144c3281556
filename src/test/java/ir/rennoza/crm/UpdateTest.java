/*
 * Tests the update flow from the launcher against a local CrmServer whose version answer and
 * update file are set through setUpdate. Each test first resets the static update state in
 * UpdateNotifier and SessionManager, which is held outside any activity. It then either launches
 * MainActivity and waits for its automatic check, or calls SessionManager.checkForUpdates directly
 * with manual set to true or false. waitFor drains the main looper between short sleeps until a
 * condition holds, and that is how each background check, download and posted result is awaited
 * before dialogs, toasts, notifications or started intents are read.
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
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import app.ui.SessionManager;
import app.ui.UpdateNotifier;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CrmServer;

/** Update check, offer, download with SHA-256 check and install, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    CrmServer server;
    SharedPreferences prefs;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        server = CrmServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the update notification can be posted and then found.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs = app.getSharedPreferences("aren", 0);
        prefs.edit().putString("server", server.url).commit();
        // These static fields keep their values beyond any one activity, so a check left running
        // or a version already offered in another test would change what is shown here.
        UpdateNotifier.updateInProgress = false;
        UpdateNotifier.lastOfferedVersion = 0;
        SessionManager.pendingUpdate = null;
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Starts the launcher activity and waits for its automatic check. */
    void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Building the activity starts an automatic check; once updateInProgress clears, its
        // result has been shown.
        waitFor(() -> !UpdateNotifier.updateInProgress);
    }

    void check(boolean manual) throws Exception {
        // manual decides how quiet the check is: the tests below expect toasts and repeat offers
        // only when it is true.
        SessionManager.checkForUpdates(activity, manual, false);
        waitFor(() -> !UpdateNotifier.updateInProgress);
    }

    interface Cond {
        boolean ok();
    }

    /**
     * Up to 500 rounds of 20 ms. The looper is drained before the condition is tested, so work
     * posted by a finished background task is seen in the same round; on timeout the method fails
     * with an AssertionError.
     */
    void waitFor(Cond cond) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.ok()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Taps "install" on the offer dialog. */
    void install() {
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Clicks the text view carrying the install label directly, so that view itself must
        // handle the click.
        SheetsTest.findText(offer.getWindow().getDecorView(), "نصب نسخه‌ی جدید").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    android.app.Notification updateNotification() {
        // Looks up the notification posted under id 7301; returns null when none is showing.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7301);
    }

    @Test
    public void automaticAndManualChecks() throws Exception {
        launch();
        // The same version: silent at start, the up-to-date toast by hand.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(prefs.getLong("updCheck", 0) > 0);
        assertEquals("4.2", prefs.getString("systemVersion", ""));
        check(true);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("به‌روز است"));
        // A manual check that finds nothing new posts no notification.
        assertNull(updateNotification());

        // A newer version: notification and dialog, offered once by automatic checks.
        server.setUpdate(27, new byte[]{1, 2, 3});
        check(false);
        assertNotNull(updateNotification());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertNotNull(SheetsTest.findText(offer.getWindow().getDecorView(), "نصب نسخه‌ی جدید"));
        SheetsTest.findText(offer.getWindow().getDecorView(), "بعداً").performClick();
        assertFalse(offer.isShowing());
        // Another automatic check leaves the dismissed dialog as the latest, so version 27 is not
        // offered twice automatically; the manual check after it opens a fresh dialog.
        check(false);
        assertEquals(offer, ShadowDialog.getLatestDialog());
        check(true);
        assertTrue(ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog().isShowing());

        // No info (nothing answers): the error toast on a manual check only.
        prefs.edit().putString("server", "http://127.0.0.1:1").commit();
        // Cleared so the toast checks below see only toasts from these two checks.
        ShadowToast.reset();
        check(false);
        assertNull(ShadowToast.getLatestToast());
        check(true);
        assertEquals("اطلاعات نسخه از سامانه دریافت نشد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installAfterUnknownSourcesAndChecksum() throws Exception {
        // Each byte is i cast to a byte, a repeating pattern, and the saved file's length is
        // compared with this array's.
        byte[] apk = new byte[200000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        server.setUpdate(27, apk);
        // The downloaded APK is handed over through FileProvider, so its cached roots are cleared
        // first.
        ShareTest.forgetFileProviderRoots();
        // Installs from unknown sources start out forbidden, which forces the settings detour.
        shadowOf(activityPm()).setCanRequestPackageInstalls(false);
        launch();
        install();
        // Not allowed to install yet: the unknown-sources screen, then the offer again on return.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        shadowOf(activityPm()).setCanRequestPackageInstalls(true);
        // These lifecycle steps stand for returning from that screen, after which the offer is
        // expected again.
        controller.pause().stop().restart().start().resume();
        install();
        // Peeks without consuming, then takes the installer intent once the download and checksum
        // check have finished.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        // The APK is handed over as a content URI under the app's own FileProvider authority, the
        // package name plus .files.
        assertEquals(activity.getPackageName() + ".files", installer.getData().getAuthority());
        File saved = new File(activity.getExternalFilesDir("Download"), "sampleapp-27.apk");
        // The file saved in the app's external Download folder holds all 200000 bytes.
        assertEquals(apk.length, saved.length());

        // A wrong checksum deletes the file and says so.
        server.setUpdate(28, apk);
        // The first two hex characters of the server's advertised SHA-256 are replaced, so the
        // downloaded file no longer matches it.
        server.sha256 = "00" + server.sha256.substring(2);
        check(true);
        install();
        File bad = new File(activity.getExternalFilesDir("Download"), "sampleapp-28.apk");
        // Waits for a toast whose text starts with the download-failure prefix.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("دریافت نسخه"));
        // The mismatched file is deleted and no installer is started.
        assertFalse(bad.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The application's PackageManager, whose shadow controls whether package installs may be
     * requested.
     */
    android.content.pm.PackageManager activityPm() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }
}
