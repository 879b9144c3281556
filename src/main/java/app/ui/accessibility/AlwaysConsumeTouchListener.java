/*
 * Makes every touch on the views it is attached to count as handled, so the view's own touch
 * handling does not run.
 */
package app.ui.accessibility;

import android.view.MotionEvent;
import android.view.View;

public final class AlwaysConsumeTouchListener implements View.OnTouchListener {
    public final int kind;

    public AlwaysConsumeTouchListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Both the case 0 branch and the default branch return true, so the value of kind never
        // changes the result.
        switch (this.kind) {
            case 0:
                return true;
            default:
                return true;
        }
    }
}
