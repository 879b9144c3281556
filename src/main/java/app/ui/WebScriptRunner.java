/*
 * Runs a JavaScript string in MainActivity's web view in two steps. Kind 0 posts a kind 1 runner
 * to the web view's queue, and kind 1 evaluates the script there.
 */
package app.ui;

import android.view.View;
import android.webkit.WebView;

import ir.rennoza.crm.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class WebScriptRunner implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final String script;

  public WebScriptRunner(MainActivity activity, String script, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.script = script;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        MainActivity mainActivity = this.activity;
        View view = mainActivity.web;
        if (view != null) {
          // Posting moves evaluation onto the view's UI thread, so kind 0 can run from any thread.
          view.post(new WebScriptRunner(mainActivity, this.script, 1));
          return;
        } else {
          Intrinsics.throwUninitializedPropertyAccessException("web");
          throw null;
        }
      default:
        WebView webView = this.activity.web;
        if (webView != null) {
          // With a null callback, the script's result is ignored.
          webView.evaluateJavascript(this.script, null);
          return;
        } else {
          Intrinsics.throwUninitializedPropertyAccessException("web");
          throw null;
        }
    }
  }
}
