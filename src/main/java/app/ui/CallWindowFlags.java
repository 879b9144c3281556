/*
 * Static helpers that let a CallActivity appear over the lock screen and wake the display.
 */
package app.ui;

import ir.rennoza.crm.CallActivity;

public abstract class CallWindowFlags {
    public static void showWhenLocked(CallActivity callActivity) {
        callActivity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(CallActivity callActivity) {
        callActivity.setTurnScreenOn(true);
    }
}
