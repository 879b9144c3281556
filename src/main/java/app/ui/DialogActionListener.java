/*
 * Handles a dialog button with one of two actions picked by kind. Kind 0 removes a server from
 * SetupActivity's saved history and reloads the recent list. Any other kind keeps an UpdateInfo
 * for later and opens the system screen that lets this app install packages.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.SetupActivity;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object data;

    /**
     * For kind 0, target is the SetupActivity and data the ServerEntry. For any other kind, target
     * is the UpdateInfo and data the MainActivity.
     */
    public DialogActionListener(Object target, int kind, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                SetupActivity setupActivity = (SetupActivity) this.target;
                ServerEntry server = (ServerEntry) this.data;
                AppPrefs appPrefs = setupActivity.prefs;
                if (appPrefs != null) {
                    String url = server.url;
                    Intrinsics.checkNotNullParameter(url, "url");
                    ArrayList remaining = new ArrayList();
                    // Every entry with that url is dropped, not just the first, and the rest keep
                    // their order. If none match, the list is saved unchanged.
                    for (Object entry : appPrefs.getServers()) {
                        if (!Intrinsics.areEqual(((ServerEntry) entry).url, url)) {
                            remaining.add(entry);
                        }
                    }
                    appPrefs.saveServers(remaining);
                    setupActivity.loadRecent();
                    // The break sits inside the if, and the else always throws, so case 0 never
                    // falls into default.
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
            default:
                UpdateInfo update = (UpdateInfo) this.target;
                MainActivity activity = (MainActivity) this.data;
                // Stored in a static field, so the update is still reachable after the user comes
                // back from the settings screen.
                SessionManager.pendingUpdate = update;
                activity.ignoreLockOnResume = true;
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                break;
        }
    }
}
