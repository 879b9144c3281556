package app.ui;

import android.content.Intent;

import ir.rennoza.crm.LiveService;
import ir.rennoza.crm.MainActivity;

/**
 * Bridge calls without arguments, on the UI thread. kind 0 (pageShown): the page is up, so the
 * teaser overlay leaves. kind 1 (clearDeviceToken): the stored token is removed and the live
 * service, which has nothing to stream without it, stops.
 */
public final class StateTask implements Runnable {
    public final WebBridge bridge;
    public final int kind;

    public StateTask(WebBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.bridge.activity;
        switch (this.kind) {
            case 0:
                if (activity.splash != null) {
                    activity.splash.onLoaded();
                }
                activity.splash = null;
                return;
            default:
                DeviceTokenStore.instance.clearToken(activity);
                activity.stopService(new Intent(activity, LiveService.class));
                return;
        }
    }
}
