/*
 * Reacts to a dialog closing. Kind 0 saves the PageListBuilder's scroll state, and any other kind
 * detaches a permission sheet from its MainActivity.
 */
package app.ui;

import android.content.DialogInterface;

import app.permissions.PermissionListHelper;
import ir.rennoza.crm.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
  public final int kind;
  public final Object target;

  public DismissListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    switch (this.kind) {
      case 0:
        ((PageListBuilder) this.target).saveScrollState();
        return;
      default:
        PermissionListHelper dialogHost = (PermissionListHelper) this.target;
        MainActivity mainActivity = (MainActivity) dialogHost.context;
        // The field is cleared only while it still points at this sheet, so dismissing an older
        // sheet does not drop a newer one.
        if (mainActivity.permissionsSheet == dialogHost) {
          mainActivity.permissionsSheet = null;
          return;
        }
        return;
    }
  }
}
