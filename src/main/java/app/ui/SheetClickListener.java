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
    public final PermissionListHelper ui;
    public final int kind;

    public SheetClickListener(PermissionListHelper ui, int kind) {
        this.ui = ui;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ArrayList<String> missing = new ArrayList<>();
                for (Object entry : ui.buildPermissionItems()) {
                    PageSpec item = (PageSpec) entry;
                    if (item.allowedHosts != null && !((Boolean) item.header.invoke())) {
                        for (String permission : item.allowedHosts) missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    ui.renderPermissionList();
                    return;
                }
                ((MainActivity) ui.context).permissionLauncher.launch(missing.toArray(new String[0]));
                return;
            default:
                ui.startIntentSafely(ui.createAppSettingsIntent());
        }
    }
}
