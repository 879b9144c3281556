package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Runs the wrapped action on a tap; the view itself is ignored and both kinds
 * behave the same.
 */
public final class ClickAction implements View.OnClickListener {
    public final int kind;

    public final Function0 action;

    /**
     * action is called on every tap without a null check, so it must be non-null.
     */
    public ClickAction(Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.action.invoke();
                break;
            default:
                this.action.invoke();
                break;
        }
    }
}
