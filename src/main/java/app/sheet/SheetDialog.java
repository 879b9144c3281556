package app.sheet;

import android.content.Context;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Material bottom sheet dialog that keeps its behavior, sheet view and edge-to-edge callback
 * where the insets listener (AppPrefs) reaches them.
 */
public class SheetDialog extends BottomSheetDialog {
    public final BottomSheetBehavior behavior;
    public View sheetView;
    public InsetsCallback edgeCallback;

    public SheetDialog(Context context) {
        super(context);
        this.behavior = getBehavior();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // the content sits directly in the sheet
        this.sheetView = (View) view.getParent();
    }
}
