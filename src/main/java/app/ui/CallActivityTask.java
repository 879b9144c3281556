package app.ui;

import ir.rennoza.crm.CallActivity;

/**
 * Call-screen work for the UI thread; kind 0 refreshes the screen from the call state.
 */
public final class CallActivityTask implements Runnable {
    public final CallActivity activity;
    public final int kind;

    public CallActivityTask(CallActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.refreshUi();
    }
}
