package app.ui;

import android.view.View;

import app.permissions.PermissionListHelper;
import ir.rennoza.crm.MainActivity;

/**
 * Tap on a list entry. kind 2: owner is the menu's PageListBuilder and item the tapped
 * ModuleItem; the sheet closes and the module's page opens. Any other kind: owner is a row of the
 * permissions sheet (a PermissionItem) and item its PermissionListHelper; runtime permissions are asked
 * for, the other rows run their own action (a settings screen).
 */
public final class ClickHandler implements View.OnClickListener {
    public final Object owner;
    public final int kind;
    public final Object item;

    public ClickHandler(Object owner, int kind, Object item) {
        this.owner = owner;
        this.kind = kind;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 2: {
                PageListBuilder builder = (PageListBuilder) this.owner;
                builder.sheet.dismiss();
                builder.activity.loadPath(((ModuleItem) this.item).url);
                break;
            }
            default: {
                PermissionItem spec = (PermissionItem) this.owner;
                PermissionListHelper helper = (PermissionListHelper) this.item;
                if (spec.permissions != null) {
                    ((MainActivity) helper.context).permissionLauncher.launch(spec.permissions);
                } else if (spec.action != null) {
                    spec.action.invoke();
                }
                break;
            }
        }
    }
}
