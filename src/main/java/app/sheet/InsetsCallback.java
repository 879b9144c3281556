package app.sheet;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Edge-to-edge sheet: while the sheet reaches under the status bar its top padding keeps the
 * content below the bar; lower down the sheet's own top padding comes back.
 */
public final class InsetsCallback extends BottomSheetBehavior.BottomSheetCallback {
    public final WindowInsetsCompat insets;
    public final int initialTop;
    public Window window;

    public InsetsCallback(View sheet, WindowInsetsCompat insets) {
        this.insets = insets;
        this.initialTop = sheet != null ? sheet.getPaddingTop() : 0;
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    @Override
    public void onStateChanged(View sheet, int newState) {
        setPaddingForPosition(sheet);
    }

    @Override
    public void onSlide(View sheet, float slideOffset) {
        setPaddingForPosition(sheet);
    }

    public void setPaddingForPosition(View sheet) {
        int barTop = this.insets.getSystemWindowInsetTop();
        if (sheet.getTop() < barTop) {
            sheet.setPadding(sheet.getPaddingLeft(), barTop - sheet.getTop(), sheet.getPaddingRight(), sheet.getPaddingBottom());
        } else if (sheet.getTop() != 0) {
            sheet.setPadding(sheet.getPaddingLeft(), this.initialTop, sheet.getPaddingRight(), sheet.getPaddingBottom());
        }
    }
}
