/*
 * Receives a string from a WebView callback and opens the /Notifications page only when three
 * things hold: the value is non-null, f4.g_2.Y accepts it with "none", and the stored key is
 * exactly "notif".
 */
package app.ui;

import android.webkit.ValueCallback;

import ir.rennoza.crm.MainActivity;

public final class NotifPrefCallback implements ValueCallback {
    public final String key;
    public final MainActivity activity;

    public NotifPrefCallback(String str, MainActivity mainActivity) {
        this.key = str;
        this.activity = mainActivity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        if (str != null && kotlin.text.StringsKt.contains(str, "none", false) && this.key.equals("notif")) {
            this.activity.loadPath("/Notifications");
        }
    }
}
