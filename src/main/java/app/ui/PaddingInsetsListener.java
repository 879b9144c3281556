package app.ui;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads the target view by the system bars (kind 0: plus a margin at top and bottom), so an
 * edge-to-edge screen keeps its content clear of them.
 */
public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final View target;
    public final int kind;
    public final Activity activity;

    public PaddingInsetsListener(View target, int kind, Activity activity) {
        this.target = target;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        float density = activity.getResources().getDisplayMetrics().density;
        int margin = kind == 0 ? (int) (24 * density) : 0;
        target.setPadding(bars.left, bars.top + margin, bars.right, bars.bottom + margin * 2);
        return insets;
    }
}
