/*
 * Watches a ViewGroup and sets text alignment 5 on each TextView added as a direct child. Other
 * views and removals are left alone, and children present before registration are not touched.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TextAlignListener implements ViewGroup.OnHierarchyChangeListener {

    @Override // android.view.ViewGroup.OnHierarchyChangeListener
    public final void onChildViewAdded(View view, View child) {
        TextView textView = child instanceof TextView ? (TextView) child : null;
        if (textView != null) {
            textView.setTextAlignment(5);
        }
    }

    @Override // android.view.ViewGroup.OnHierarchyChangeListener
    public final void onChildViewRemoved(View view, View child) {
    }
}
