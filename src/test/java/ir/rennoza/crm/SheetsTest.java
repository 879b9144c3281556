package ir.rennoza.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.SwitchCompat;
import androidx.test.core.app.ApplicationProvider;

import app.permissions.PermissionListHelper;
import app.ui.ActivityCallbacks;
import app.ui.ScreenTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import recycler.AdapterCallback;
import recycler.UpdateOp;

/** Settings switches, menu rows, the permissions sheet, result callbacks and update-op batching. */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    static final String SERVER = "http://127.0.0.1:8765/";
    static final String MIC = "android.permission.RECORD_AUDIO";

    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void start() {
        Context context = ApplicationProvider.getApplicationContext();
        prefs = context.getSharedPreferences("aren", 0);
        prefs.edit().putString("server", SERVER).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the menu sheet as the app does and returns its content. */
    View openMenu() {
        new ScreenTask(activity, 2).invoke();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T> T findOf(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The clickable row holding the given label. */
    static View row(View root, String label) {
        View v = findText(root, label);
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    SwitchCompat switchOf(View menu, String label) {
        View v = findText(menu, label);
        while (findOf(v, SwitchCompat.class) == null) v = (View) v.getParent();
        return findOf(v, SwitchCompat.class);
    }

    @Test
    public void settingsSwitchesWriteTheirPreferences() {
        View menu = openMenu();
        // No screen lock on the device: biometric is refused and the switch turns back.
        SwitchCompat lock = switchOf(menu, "قفل با اثر انگشت");
        lock.setChecked(true);
        assertFalse(lock.isChecked());
        assertFalse(prefs.contains("biometric"));
        assertNotNull(ShadowToast.getLatestToast());
        // With a lock set up it is stored.
        android.hardware.biometrics.BiometricManager bm = activity.getSystemService(android.hardware.biometrics.BiometricManager.class);
        shadowOf(bm).setCanAuthenticate(true);
        shadowOf(bm).setAuthenticatorType(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK);
        lock.setChecked(true);
        assertTrue(prefs.getBoolean("biometric", false));

        SwitchCompat speaker = switchOf(menu, "پخش صدای تماس از بلندگو");
        speaker.setChecked(!speaker.isChecked());
        assertEquals(speaker.isChecked(), prefs.getBoolean("callSpeaker", !speaker.isChecked()));

        SwitchCompat notify = switchOf(menu, "اعلان روی گوشی");
        notify.setChecked(false);
        assertFalse(prefs.getBoolean("notify", true));
        notify.setChecked(true);
        assertTrue(prefs.getBoolean("notify", false));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
    }

    @Test
    public void menuRowsRunTheirActions() {
        row(openMenu(), "پروفایل من").performClick();
        assertTrue(shadowOf(activity.web).getLastLoadedUrl().endsWith("/Profile"));

        row(openMenu(), "پاک کردن حافظه\u200cی موقت").performClick();
        assertEquals("حافظه‌ی موقت پاک شد", ShadowToast.getTextOfLatestToast());

        row(openMenu(), "تغییر سامانه").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());

        row(openMenu(), "دسترسی\u200cهای گوشی").performClick();
        assertNotNull(activity.dialog);
        assertTrue(((Dialog) activity.dialog.dispatcher).isShowing());
    }

    @Test
    public void permissionsSheetGrantsAndRefreshes() {
        row(openMenu(), "دسترسی\u200cهای گوشی").performClick();
        PermissionListHelper sheet = activity.dialog;
        View rows = (View) sheet.container;
        // Microphone not granted yet: its row asks for it.
        row(rows, "میکروفون").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MIC, asked.requestedPermissions[0]);
        // Denied: the row stays as it was.
        activity.onRequestPermissionsResult(asked.requestCode, new String[]{MIC}, new int[]{-1});
        assertNotNull(findText(row(rows, "میکروفون"), "فعال\u200cسازی"));
        // Granted: the sheet is redrawn and the row shows its state.
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        activity.onRequestPermissionsResult(asked.requestCode, new String[]{MIC}, new int[]{0});
        assertNotNull(findText(rows, "میکروفون"));
        View mic = findText(rows, "میکروفون");
        while (((View) mic.getParent()) != rows) mic = (View) mic.getParent();
        assertNotNull(findText(mic, "فعال ✓"));
        // A settings row opens its system screen; the trip does not lock the app.
        row(rows, "اجرا در پس‌زمینه (باتری)").performClick();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.ignoreLockOnResume);
        // Closing the sheet drops the activity's reference.
        ((Dialog) sheet.dispatcher).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.dialog);
    }

    @Test
    public void fileChooserAndMediaGrants() {
        Uri[][] got = new Uri[1][];
        activity.filePathCallback = value -> got[0] = (Uri[]) value;
        Uri picked = Uri.parse("content://docs/1");
        new ActivityCallbacks(activity, 0).onActivityResult(new ActivityResult(-1, new Intent().setData(picked)));
        assertEquals(picked, got[0][0]);
        // Cancelled: null, and the callback is not reused.
        activity.filePathCallback = value -> got[0] = (Uri[]) value;
        new ActivityCallbacks(activity, 0).onActivityResult(new ActivityResult(0, null));
        assertNull(got[0]);
        assertNull(activity.filePathCallback);

        List<String> granted = new ArrayList<>();
        boolean[] denied = {false};
        activity.pendingPermission = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(SERVER); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { for (String r : resources) granted.add(r); }
            @Override public void deny() { denied[0] = true; }
        };
        Map<String, Boolean> result = new HashMap<>();
        result.put(MIC, true);
        result.put("android.permission.CAMERA", false);
        new ActivityCallbacks(activity, 2).onActivityResult(result);
        assertEquals(1, granted.size());
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted.get(0));
        assertFalse(denied[0]);
    }

    /** Records what the batching hands on. */
    static final class Recorder implements AdapterCallback {
        final List<String> calls = new ArrayList<>();
        public void onDispatch(UpdateOp op) { calls.add("op" + op); }
        public void offsetPositionsForRemovingInvisible(int s, int c) { calls.add("removeInvisible " + s + "," + c); }
        public void offsetPositionsForRemovingLaidOutOrNewView(int s, int c) { calls.add("remove " + s + "," + c); }
        public void markItemsChanged(int s, int c) { calls.add("change " + s + "," + c); }
        public void offsetForAdd(int s, int c) { calls.add("add " + s + "," + c); }
        public void offsetForMove(int f, int t) { calls.add("move " + f + "," + t); }
    }

    @Test
    public void updateOpsAreBatchedAndOffset() {
        Recorder callback = new Recorder();
        PermissionListHelper ops = new PermissionListHelper(callback);
        // A postponed removal of 2 items at 3.
        ops.addUpdateOp(ops.obtainUpdateOp(2, 3, 2));
        assertEquals("remove 3,2", callback.calls.get(0));
        assertEquals(4, ops.findPositionOffset(6, 0));
        assertEquals(-1, ops.findPositionOffset(4, 0));
        // A postponed add of 3 at 2 turns position 7 back into 4.
        PermissionListHelper adds = new PermissionListHelper(callback);
        adds.addUpdateOp(adds.obtainUpdateOp(1, 2, 3));
        assertTrue(adds.hasUpdateAt(3));
        assertFalse(adds.hasUpdateAt(6));
        assertEquals(4, adds.offsetPositionForUpdates(7, 4));
        // An update across the added items is split into runs around them.
        callback.calls.clear();
        adds.preProcessOp(adds.obtainUpdateOp(4, 1, 3));
        assertEquals(List.of("op[4,s:1c:1]", "change 1,1"), callback.calls.subList(0, 2));
        // Pending ops are handed on in order, and both lists end empty.
        callback.calls.clear();
        ((List) ops.p).add(ops.obtainUpdateOp(1, 0, 1));
        ((List) ops.p).add(ops.obtainUpdateOp(8, 2, 5));
        assertTrue(ops.hasPendingUpdates());
        ops.dispatchUpdates();
        assertEquals(List.of("op[2,s:3c:2]", "op[1,s:0c:1]", "add 0,1", "op[8,s:2c:5]", "move 2,5"), callback.calls);
        assertFalse(ops.hasPendingUpdates());
    }
}
