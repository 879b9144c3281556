/*
 * Holds one permissions-sheet row: the icon resource, the texts, a Function0 that answers whether
 * the row is granted, the runtime permissions to request, and the action Function0.
 * SheetClickListener skips rows whose permissions array is null.
 */
package app.ui;

public final class PermissionItem {
    public final int iconRes;
    public final String label;
    public final String description;
    public final kotlin.jvm.functions.Function0 isGranted;
    public final String[] permissions;
    public final kotlin.jvm.functions.Function0 action;

    public PermissionItem(int iconRes, String label, String description, kotlin.jvm.functions.Function0 isGranted, String[] permissions, kotlin.jvm.functions.Function0 action) {
        this.iconRes = iconRes;
        this.label = label;
        this.description = description;
        this.isGranted = isGranted;
        this.permissions = permissions;
        this.action = action;
    }
}
