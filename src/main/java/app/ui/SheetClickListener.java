/*
 * Gathers, on the kind 0 button, the runtime permissions of every row whose check fails and
 * requests them all at once through MainActivity's permissionLauncher. Other kinds open the app
 * settings page.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;

import app.permissions.PermissionListHelper;
import ir.rennoza.crm.MainActivity;

/**
 * Buttons of the permissions sheet: kind 0 asks for every runtime permission not granted yet,
 * any other kind opens this app's page in the system settings.
 */
public final class SheetClickListener implements View.OnClickListener {
    public final PermissionListHelper sheet;
    public final int kind;

    public SheetClickListener(PermissionListHelper sheet, int kind) {
        this.sheet = sheet;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ArrayList<String> missing = new ArrayList<>();
                // The rows are rebuilt on each click, so every check reads the current grant
                // state.
                for (Object entry : sheet.buildPermissionItems()) {
                    PermissionItem item = (PermissionItem) entry;
                    // isGranted must return a Boolean, because the result is cast. A permission
                    // listed by two failing rows is added twice.
                    if (item.permissions != null && !((Boolean) item.isGranted.invoke())) {
                        for (String permission : item.permissions) missing.add(permission);
                    }
                }
                // With nothing missing, the launcher is not called, and the sheet is redrawn
                // instead.
                if (missing.isEmpty()) {
                    sheet.renderPermissionList();
                    return;
                }
                ((MainActivity) sheet.context).permissionLauncher.launch(missing.toArray(new String[0]));
                return;
            default:
                sheet.startIntentSafely(sheet.createAppSettingsIntent());
        }
    }
}
