/*
 * Opens the app's menu dialog on a MainActivity with a saved server and drives its switches and
 * rows, then the permissions sheet the menu opens, the activity's permission result callbacks and
 * PermissionListHelper's update-op handling. The static helpers find views by a depth-first search
 * and climb from a label to the clickable row, the sheet row or the switch that belongs to it;
 * UpdateTest reuses findText. Permission answers are fed back through the framework's own dispatch
 * path, and lifecycle steps on the controller stand for leaving the app and coming back. The last
 * test uses a Recorder callback that logs every call the op handling makes as a string, so order
 * and offsets can be compared as lists.
 */
package ir.rennoza.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.biometrics.BiometricManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.permissions.PermissionListHelper;
import app.ui.ActivityCallbacks;
import app.ui.ScreenTask;
import app.ui.UpdateNotifier;
import app.ui.WebBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import recycler.AdapterCallback;
import recycler.UpdateOp;
import standin.CrmServer;

/** Settings switches, menu rows, the permissions sheet, result callbacks and update-op batching. */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    /**
     * The trailing slash is included; this value is both the saved server and the geolocation
     * origin in resultCallbacks.
     */
    static final String SERVER = "http://127.0.0.1:8765/";
    static final String MIC = "android.permission.RECORD_AUDIO", FINE = "android.permission.ACCESS_FINE_LOCATION";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void start() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("aren", 0);
        prefs.edit().putString("server", SERVER).commit();
        // Each test starts from a fully created and resumed activity; the controller is kept for
        // the lifecycle steps in the permissions test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    View openMenu() {
        // Invoking this task shows the menu as a dialog; after the looper is drained, the dialog's
        // decor view is the root searched for rows and switches.
        new ScreenTask(activity, 2).invoke();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Depth-first and pre-order: the view itself is tested before its children, and the first
     * match wins; returns null when nothing in the subtree matches.
     */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static View findText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    static View row(View root, String label) {
        // Fails with the label as the message when the text is missing from the tree.
        View v = findText(root, label);
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Returns the first ancestor with a click listener, so performClick reaches the row's
        // handler rather than the bare label.
        return v;
    }

    /** The whole row of the permissions sheet that holds the label. */
    static View sheetRow(View rows, String label) {
        // Climbs to the direct child of rows; this does not depend on click listeners, so it still
        // finds a row after the sheet is redrawn.
        View v = findText(rows, label);
        while (v.getParent() != rows) v = (View) v.getParent();
        return v;
    }

    /** The system's answer to the last permission request, as the framework delivers it. */
    void answer(int result) {
        // Reuses the request code and permission names of the last request, so the answer matches
        // what the activity asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // result follows PackageManager: 0 for granted, -1 for denied; these two extras carry the
        // names and results in the form the dispatch method reads.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // dispatchRequestPermissionsResult is not public, hence the reflection; going through it
        // sends the result down the same path as one delivered by the system.
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, data));
    }

    SwitchCompat switchOf(View menu, String label) {
        View v = findText(menu, label);
        while (find(v, SwitchCompat.class::isInstance) == null) v = (View) v.getParent();
        return (SwitchCompat) find(v, SwitchCompat.class::isInstance);
    }

    @Test
    public void settingsSwitchesWriteTheirPreferences() {
        View menu = openMenu();
        // No screen lock on the device: biometric is refused and the switch turns back.
        ShadowBiometricManager shadowBm = Shadow.extract(activity.getSystemService(BiometricManager.class));
        shadowBm.setCanAuthenticate(false);
        SwitchCompat lock = switchOf(menu, "قفل با اثر انگشت");
        lock.setChecked(true);
        // The change listener turned the switch back off, wrote no biometric key and showed a
        // toast.
        assertFalse(lock.isChecked());
        assertFalse(prefs.contains("biometric"));
        assertNotNull(ShadowToast.getLatestToast());
        // With a lock set up it is stored.
        shadowBm.setCanAuthenticate(true);
        lock.setChecked(true);
        assertTrue(prefs.getBoolean("biometric", false));

        SwitchCompat speaker = switchOf(menu, "پخش صدای تماس از بلندگو");
        // Toggles from whatever the current value is; the default passed to getBoolean is the
        // opposite of the expected value, so a missing key fails the assertion.
        speaker.setChecked(!speaker.isChecked());
        assertEquals(speaker.isChecked(), prefs.getBoolean("callSpeaker", !speaker.isChecked()));

        SwitchCompat notify = switchOf(menu, "اعلان روی گوشی");
        notify.setChecked(false);
        assertFalse(prefs.getBoolean("notify", true));
        // Turning notifications back on stores true and also requests POST_NOTIFICATIONS, checked
        // as the last requested permission.
        notify.setChecked(true);
        assertTrue(prefs.getBoolean("notify", false));
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void menuRowsRunTheirActions() throws Exception {
        // Each action is checked on a newly opened menu, found by its exact label; the profile row
        // loads the server's /Profile path in the WebView.
        row(openMenu(), "پروفایل من").performClick();
        assertTrue(shadowOf(activity.web).getLastLoadedUrl().endsWith("/Profile"));

        row(openMenu(), "پاک کردن حافظه\u200cی موقت").performClick();
        assertEquals("حافظه‌ی موقت پاک شد", ShadowToast.getTextOfLatestToast());

        // The change-server row starts the setup screen.
        row(openMenu(), "تغییر سامانه").performClick();
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The page's logout button is pressed.
        WebBridge bridge = (WebBridge) shadowOf(activity.web).getJavascriptInterface("ArenApp");
        bridge.enabled = true;
        // The page reports, as JSON, that it has a logout button; draining the looper applies this
        // before the menu is opened.
        bridge.pageInfo("{\"shell\":true,\"path\":\"/Dashboard\",\"has\":{\"logout\":true},\"mods\":[]}");
        shadowOf(Looper.getMainLooper()).idle();
        row(openMenu(), "خروج از حساب").performClick();
        // The click is forwarded to the page as evaluated JavaScript that names the logout action.
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("\"logout\""));

        // Check for update asks the server for the update info.
        CrmServer server = CrmServer.start(0);
        try {
            // Pointing the saved server at a live CrmServer lets the check make a real request.
            prefs.edit().putString("server", server.url).commit();
            row(openMenu(), "بررسی نسخه\u200cی جدید").performClick();
            // Polls UpdateNotifier.updateInProgress for up to 200 rounds of 50 ms, draining the
            // main looper each round so the check can complete.
            for (int i = 0; i < 200 && UpdateNotifier.updateInProgress; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
            // Exactly one request: the manual check asks the server once.
            assertEquals(1, server.count("/MobileApp/Version"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void permissionsSheetGrantsAndRefreshes() {
        row(openMenu(), "دسترسی\u200cهای گوشی").performClick();
        // The activity keeps the open sheet in permissionsSheet; rows is the sheet's container and
        // stays valid across redraws.
        PermissionListHelper sheet = activity.permissionsSheet;
        View rows = (View) sheet.container;
        // Microphone not granted yet: its row asks for it.
        row(rows, "میکروفون").performClick();
        assertEquals(MIC, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denied: the row stays as it was.
        answer(-1);
        assertNotNull(findText(row(rows, "میکروفون"), "فعال\u200cسازی"));
        // Asked again and granted: the sheet is redrawn and the row shows its state.
        row(rows, "میکروفون").performClick();
        // The grant is set on the application before the answer arrives, so the state the sheet
        // reads when it redraws is granted.
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        answer(0);
        assertNotNull(findText(sheetRow(rows, "میکروفون"), "فعال ✓"));
        // A settings row opens its system screen; the trip does not lock the app.
        row(rows, "اجرا در پس‌زمینه (باتری)").performClick();
        // The battery row starts the system request to ignore battery optimizations.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.ignoreLockOnResume);
        // Allowed there: back in the app, the open sheet shows it.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // pause, stop, restart and resume stand for coming back from the system screen; the open
        // sheet is refreshed on return.
        controller.pause().stop().restart().resume();
        assertNotNull(findText(sheetRow(rows, "اجرا در پس‌زمینه (باتری)"), "فعال ✓"));
        // Closing the sheet drops the activity's reference.
        ((Dialog) sheet.dispatcher).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.permissionsSheet);
    }

    @Test
    public void resultCallbacks() {
        // Collects, in order, every grant or denial that the request and the geolocation callback
        // receive.
        List<String> granted = new ArrayList<>();
        activity.pendingPermission = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(SERVER); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { for (String r : resources) granted.add(r); }
            @Override public void deny() { granted.add("denied"); }
        };
        // Only the microphone was granted, so of the two requested resources only audio capture is
        // passed to grant, and deny is not called.
        new ActivityCallbacks(activity, 2).onActivityResult(Map.of(MIC, true, "android.permission.CAMERA", false));
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted);
        // Geolocation: one grant allows the origin; none answers the page with the error.
        activity.pendingGeolocation = new kotlin.Pair<>(SERVER, (origin, allow, retain) -> granted.add(origin + allow));
        // Fine denied but coarse granted still counts as a grant, so the origin is allowed and
        // entry 1 is SERVER followed by true.
        new ActivityCallbacks(activity, 3).onActivityResult(Map.of(FINE, false, "android.permission.ACCESS_COARSE_LOCATION", true));
        assertEquals(SERVER + "true", granted.get(1));
        // A pending page request g1 with fine location as the only permission; once that is
        // denied, the page gets JavaScript answering g1 with false.
        activity.pendingGeoRequest = new kotlin.Pair<>("g1", true);
        new ActivityCallbacks(activity, 4).onActivityResult(Map.of(FINE, false));
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("(\"g1\",false"));
    }

    /** Records what the batching hands on. */
    static final class Recorder implements AdapterCallback {
        final List<String> calls = new ArrayList<>();
        /**
         * Each call is logged as a name with its two numbers, so whole sequences can be compared
         * as lists.
         */
        void add(String what, int a, int b) { calls.add(what + " " + a + "," + b); }
        /**
         * onDispatch logs the op's own string form, for example op[2,s:3c:2] for command 2
         * starting at 3 with count 2.
         */
        public void onDispatch(UpdateOp op) { calls.add("op" + op); }
        public void offsetPositionsForRemovingInvisible(int s, int c) { add("removeInvisible", s, c); }
        public void offsetPositionsForRemovingLaidOutOrNewView(int s, int c) { add("remove", s, c); }
        public void markItemsChanged(int s, int c) { add("change", s, c); }
        public void offsetForAdd(int s, int c) { add("add", s, c); }
        public void offsetForMove(int f, int t) { add("move", f, t); }
    }

    @Test
    public void updateOpsAreBatchedAndOffset() {
        Recorder callback = new Recorder();
        // Two helpers share one recorder: ops is given a removal, adds an insertion.
        PermissionListHelper ops = new PermissionListHelper(callback);
        // A postponed removal of 2 items at 3.
        ops.addUpdateOp(ops.obtainUpdateOp(2, 3, 2));
        assertEquals("remove 3,2", callback.calls.get(0));
        // Position 6 sits after the removed items 3 and 4, so it moves down by 2 to 4; position 4
        // was itself removed, hence -1.
        assertEquals(4, ops.findPositionOffset(6, 0));
        assertEquals(-1, ops.findPositionOffset(4, 0));
        // A postponed add of 3 at 2 turns position 7 back into 4.
        PermissionListHelper adds = new PermissionListHelper(callback);
        adds.addUpdateOp(adds.obtainUpdateOp(1, 2, 3));
        // The added items occupy positions 2 to 4, so 3 falls inside the update and 6 does not.
        assertTrue(adds.hasUpdateAt(3));
        assertFalse(adds.hasUpdateAt(6));
        // 7 minus the 3 added items gives 4.
        assertEquals(4, adds.offsetPositionForUpdates(7, 4));
        // An update across the added items is split into runs around them.
        callback.calls.clear();
        // The update covers positions 1 to 3, but 2 and 3 are the added items, so only the run at
        // 1 with count 1 is dispatched and marked changed.
        adds.preProcessOp(adds.obtainUpdateOp(4, 1, 3));
        assertEquals(List.of("op[4,s:1c:1]", "change 1,1"), callback.calls.subList(0, 2));
        // Pending ops are handed on in order.
        callback.calls.clear();
        ((List) ops.p).add(ops.obtainUpdateOp(1, 0, 1));
        ((List) ops.p).add(ops.obtainUpdateOp(8, 2, 5));
        // Two ops are put straight into ops.p before dispatching. The output starts with the
        // earlier removal, then each op in the order added, each followed by its effect: add 0,1
        // for command 1 and move 2,5 for command 8.
        ops.dispatchUpdates();
        assertEquals(List.of("op[2,s:3c:2]", "op[1,s:0c:1]", "add 0,1", "op[8,s:2c:5]", "move 2,5"), callback.calls);
        // Nothing is left once dispatchUpdates has run.
        assertFalse(ops.hasPendingUpdates());
    }
}
