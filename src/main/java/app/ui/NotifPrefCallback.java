/*
 * Receives a string from a WebView callback and opens the /Notifications page only when three
 * things hold: the value is non-null, it contains "none", and the stored key is
 * exactly "notif".
 */
package app.ui;

import android.webkit.ValueCallback;

import ir.rennoza.crm.MainActivity;

public final class NotifPrefCallback implements ValueCallback {
    public final String key;
    public final MainActivity activity;

    public NotifPrefCallback(String key, MainActivity activity) {
        this.key = key;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        if (result != null && kotlin.text.StringsKt.contains(result, "none", false) && this.key.equals("notif")) {
            this.activity.loadPath("/Notifications");
        }
    }
}
