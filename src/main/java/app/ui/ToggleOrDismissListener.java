package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;

/**
 * Click listener of the app's own views; kind picks the work. 4 flips the switch of a settings
 * row; any other kind (9) closes its dialog.
 */
public final class ToggleOrDismissListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ToggleOrDismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 4:
                ((CompoundButton) this.target).toggle();
                break;
            default:
                ((Dialog) this.target).dismiss();
                break;
        }
    }
}
