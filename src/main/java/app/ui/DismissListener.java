package app.ui;

import android.content.DialogInterface;

import ir.rennoza.crm.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
  public final int kind;
  public final Object target;

  public DismissListener(int i, Object obj) {
    this.kind = i;
    this.target = obj;
  }

  @Override // android.content.DialogInterface.OnDismissListener
  public final void onDismiss(DialogInterface dialogInterface) {
    // kind 0 saves list scroll state; any other kind clears the activity's dialog reference.
    switch (this.kind) {
      case 0:
        ((PageListBuilder) this.target).saveScrollState();
        return;
      default:
        app.permissions.PermissionListHelper dialogHost = (app.permissions.PermissionListHelper) this.target;
        MainActivity mainActivity = (MainActivity) dialogHost.context;
        // The reference is cleared only if this host is still current, so a newer dialog opened in
        // the meantime keeps its reference.
        if (mainActivity.dialog == dialogHost) {
          mainActivity.dialog = null;
          return;
        }
        return;
    }
  }
}
