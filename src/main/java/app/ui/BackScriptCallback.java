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
        String value2 = (String) value;
        if (value2 != null) {
            if (StringsKt.contains(value2, "closed", false)) {
                return;
            }
        }
        WebView webView = this.activity.web;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        if (webView.canGoBack()) {
            WebView webView2 = this.activity.web;
            if (webView2 != null) {
                webView2.goBack();
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
        }
        // A second back press within two seconds closes the activity.
        long currentTimeMillis = SystemClock.elapsedRealtime();
        if (currentTimeMillis - this.activity.lastWakeTime < 2000) {
            this.activity.finish();
        } else {
            this.activity.lastWakeTime = currentTimeMillis;
            Toast.makeText(this.activity, "برای خروج دوباره «بازگشت» را بزنید", 0).show();
        }
    }
}
