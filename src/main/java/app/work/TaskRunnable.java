package app.work;

import android.webkit.WebView;

import app.ui.CallState;
import app.ui.WebBridge;

/**
 * Small UI-thread tasks chosen by kind. 15: the popup WebView that only forwarded its first URL is
 * destroyed. Otherwise: the page's call scope (internal/external) is stored for the call screen.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final String value;

    public TaskRunnable(int kind, WebView webView) {
        this.kind = kind;
        this.target = webView;
        this.value = null;
    }

    public TaskRunnable(WebBridge bridge, String scope) {
        this.kind = 0;
        this.target = bridge;
        this.value = scope;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 15:
                ((WebView) this.target).destroy();
                return;
            default:
                CallState.callScope = this.value == null ? "" : this.value;
                CallState.notifyListeners();
                return;
        }
    }
}
