package app.ui;

import androidx.activity.OnBackPressedCallback;

/**
 * Swallows the back press: the call screen is left through its buttons or when the call ends.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public BackPressCallback(boolean enabled) {
        super(enabled);
    }

    @Override
    public void handleOnBackPressed() {
    }
}
