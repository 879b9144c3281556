package app.ui;

import android.widget.CompoundButton;

import com.google.android.material.switchmaterial.SwitchMaterial;

import kotlin.jvm.functions.Function2;

/**
 * Forwards a switch toggle to the wrapped action, passing the new checked
 * state and the switch.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Function2 action;

    public final SwitchMaterial item;

    public CheckChangeListener(Function2 action, SwitchMaterial item) {
        this.action = action;
        this.item = item;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // The second argument is the item given at construction, not the CompoundButton from the
        // callback. The checked state is boxed first.
        action.invoke(isChecked, this.item);
    }
}
