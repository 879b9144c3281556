/*
 * Handles a dialog button by sending the user to a system settings screen chosen by kind. For any
 * kind outside 0 to 3, it cancels a pending SslErrorHandler instead. Each settings branch sets
 * ignoreLockOnResume before launching and swallows launch failures. When their first intent fails,
 * kinds 1 to 3 retry with this app's details screen, so devices without the specific screen still
 * get a settings page.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;

import ir.rennoza.crm.MainActivity;

public final class PermissionSettingsListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * target is a MainActivity for kinds 0 to 3 and an SslErrorHandler for the default kind.
     */
    public PermissionSettingsListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                activity.ignoreLockOnResume = true;
                try {
                    activity.startActivity(new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {}
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                activity.ignoreLockOnResume = true;
                try {
                    activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                } catch (Exception e) {
                    try {
                        // The fallback has its own try, so a failure there is ignored as well.
                        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception ignored) {}
                }
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                activity.ignoreLockOnResume = true;
                try {
                    activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    try {
                        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception ignored) {}
                }
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.target;
                activity.ignoreLockOnResume = true;
                // Targets a vendor security app through an explicit component. On devices without
                // that app, startActivity throws and the generic details screen is opened instead.
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", activity.getPackageName());
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    try {
                        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception ignored) {}
                }
                break;
            }
            default:
                ((SslErrorHandler) this.target).cancel();
                break;
        }
    }
}
