package app.ui;

import android.widget.CompoundButton;

/**
 * Forwards a switch toggle to the wrapped action, passing the new checked
 * state and the switch.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final y3.p_2 action;

    public final w2.a_2 item;

    public CheckChangeListener(y3.p_2 action, w2.a_2 item) {
        this.action = action;
        this.item = item;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton view, boolean value) {
        w2.a_2 swView = this.item;
        Boolean boolValue = value;
        // The second argument is the item given at construction, not the CompoundButton from the
        // callback. The checked state is boxed first.
        action.g(boolValue, swView);
    }
}
