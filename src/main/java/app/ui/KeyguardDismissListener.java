package app.ui;

import android.app.KeyguardManager;

import kotlin.jvm.functions.Function0;

/**
 * Runs the given action once the keyguard has been dismissed.
 */
public final class KeyguardDismissListener extends KeyguardManager.KeyguardDismissCallback {
    public final Function0<?> action;

    public KeyguardDismissListener(Function0<?> action) {
        this.action = action;
    }

    @Override
    public void onDismissSucceeded() {
        action.invoke();
    }
}
