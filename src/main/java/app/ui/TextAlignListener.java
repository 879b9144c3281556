/*
 * Watches a ViewGroup and sets view-start text alignment on each TextView added as a direct
 * child. Other views and removals are left alone, and children present before registration are
 * not touched.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TextAlignListener implements ViewGroup.OnHierarchyChangeListener {

    @Override
    public final void onChildViewAdded(View parent, View child) {
        TextView textView = child instanceof TextView ? (TextView) child : null;
        if (textView != null) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
    }
}
