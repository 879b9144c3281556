package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;

import ir.rennoza.crm.MainActivity;

/**
 * Opens a system settings screen chosen by kind. Each branch sets ignoreLockOnResume before
 * leaving, so the return from that screen is marked. The default kind cancels an SSL error
 * instead.
 */
public final class PermissionSettingsListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public PermissionSettingsListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                activity.ignoreLockOnResume = true;
                try {
                    Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {}
                break;
            case 1:
                MainActivity activity2 = (MainActivity) this.target;
                activity2.ignoreLockOnResume = true;
                try {
                    activity2.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                } catch (Exception e2) {
                    // If the battery optimization list can't be opened, the app's details page
                    // opens instead. A second failure is dropped silently.
                    try {
                        activity2.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity2.getPackageName())));
                    } catch (Exception e3) {}
                }
                break;
            case 2:
                MainActivity activity3 = (MainActivity) this.target;
                activity3.ignoreLockOnResume = true;
                try {
                    Intent intent2 = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity3.getPackageName()));
                    activity3.startActivity(intent2);
                } catch (Exception e5) {
                    try {
                        Intent intent3 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity3.getPackageName()));
                        activity3.startActivity(intent3);
                    } catch (Exception e6) {}
                }
                break;
            case 3:
                MainActivity activity4 = (MainActivity) this.target;
                activity4.ignoreLockOnResume = true;
                // Explicit component of a vendor permission editor. On devices without it,
                // startActivity throws and the app details page opens instead.
                Intent intent4 = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent4.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent4.putExtra("extra_pkgname", activity4.getPackageName());
                try {
                    activity4.startActivity(intent4);
                } catch (Exception e4) {
                    try {
                        Intent intent5 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity4.getPackageName()));
                        activity4.startActivity(intent5);
                    } catch (Exception e7) {}
                }
                break;
            default:
                ((SslErrorHandler) this.target).cancel();
                break;
        }
    }
}
