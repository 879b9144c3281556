/*
 * Supplies both the granted-check and the action of each permissions-sheet row through one
 * Function0, with kind selecting the branch. Check kinds return a Boolean, and action kinds start
 * an Intent through the helper and return Unit. The helper's context must be the MainActivity, and
 * every call builds this app's package: Uri for the settings intents.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import app.permissions.PermissionListHelper;
import ir.rennoza.crm.MainActivity;

/**
 * One row of the permissions sheet, chosen by kind: 0, 1, 2, 4, 6, 8, 9 and 11 answer whether the
 * row is granted; 5, 7, 10 and 12 open the screen that grants it, and 3 starts the live connection.
 */
public final class PermissionCheck implements kotlin.jvm.functions.Function0 {
    public final PermissionListHelper helper;
    public final int kind;

    public PermissionCheck(PermissionListHelper helper, int kind) {
        this.helper = helper;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        PermissionListHelper ui = this.helper;
        // The cast throws ClassCastException if the helper's context is any other Context.
        MainActivity activity = (MainActivity) ui.context;
        Uri pkg = Uri.parse("package:" + activity.getPackageName());
        switch (this.kind) {
            case 0:
                return ui.isPermissionGranted("android.permission.RECORD_AUDIO");
            case 1:
                return ui.isPermissionGranted("android.permission.CAMERA");
            case 2:
                // Either location grant counts, so a user who allowed only approximate location
                // still sees the row as granted.
                return ui.isPermissionGranted("android.permission.ACCESS_FINE_LOCATION")
                        || ui.isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION");
            case 3:
                // the live connection runs as a foreground service
                UpdateNotifier.startLiveService(activity, false);
                // The list is redrawn so the row shows the service that was just started.
                ui.renderPermissionList();
                return kotlin.Unit.INSTANCE;
            case 4: {
                PowerManager pm = (PowerManager) activity.getSystemService(android.content.Context.POWER_SERVICE);
                // A missing PowerManager is reported as not exempt.
                return pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
            }
            case 5:
                ui.startIntentSafely(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", pkg));
                return kotlin.Unit.INSTANCE;
            case 6: {
                // Below API 34 full-screen intents need no separate grant, so the row is reported
                // as granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
                NotificationManager nm = (NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                return nm.canUseFullScreenIntent();
            }
            case 7:
                ui.startIntentSafely(new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", pkg));
                return kotlin.Unit.INSTANCE;
            case 8:
                return ui.isPermissionGranted("android.permission.POST_NOTIFICATIONS");
            case 9:
                return Settings.canDrawOverlays(activity);
            case 10:
                ui.startIntentSafely(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", pkg));
                return kotlin.Unit.INSTANCE;
            case 11:
                // Below API 26 there is no per-app install permission, so the row counts as
                // granted.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
            // Kind 12 lands here, and so does any kind not matched above, opening the
            // unknown-sources page.
            default:
                ui.startIntentSafely(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", pkg));
                return kotlin.Unit.INSTANCE;
        }
    }
}
