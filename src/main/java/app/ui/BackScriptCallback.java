/*
 * Handles the page's answer to a back press. A result containing "closed" (a case-sensitive
 * substring match) ends handling. Otherwise the WebView steps back through its history. At the
 * start of the history, a first press stores its time and shows a toast, and a quick second press
 * finishes the activity.
 */
package app.ui;

import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import ir.rennoza.crm.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BackScriptCallback implements ValueCallback {
    public final MainActivity activity;

    public BackScriptCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        if (result != null) {
            if (StringsKt.contains(result, "closed", false)) {
                return;
            }
        }
        WebView webView = this.activity.web;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // A second back press within two seconds closes the activity.
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime ignores wall-clock changes. With 10000 stored, a press at 11500 finishes
        // the activity, while a press at 12500 is stored instead.
        if (now - this.activity.lastBackPressTime < 2000) {
            this.activity.finish();
        } else {
            this.activity.lastBackPressTime = now;
            Toast.makeText(this.activity, "برای خروج دوباره «بازگشت» را بزنید", Toast.LENGTH_SHORT).show();
        }
    }
}
