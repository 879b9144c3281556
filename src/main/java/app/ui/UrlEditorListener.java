/*
 * Submits the setup url when the keyboard's Go action fires, passing the text of the url field to
 * SetupActivity.connect.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ir.rennoza.crm.SetupActivity;

import kotlin.jvm.internal.Intrinsics;

public final class UrlEditorListener implements TextView.OnEditorActionListener {
  public final SetupActivity activity;

  public UrlEditorListener(SetupActivity setupActivity) {
    this.activity = setupActivity;
  }

  @Override
  public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    // Returning false for other actions leaves them to the default handling.
    if (actionId != EditorInfo.IME_ACTION_GO) {
      return false;
    }
    SetupActivity setupActivity = this.activity;
    EditText editText = setupActivity.urlInput;
    // urlInput must be set before a Go action arrives, or the call throws. Returning true marks
    // the action as handled.
    if (editText != null) {
      setupActivity.connect(editText.getText().toString());
      return true;
    }
    Intrinsics.throwUninitializedPropertyAccessException("url");
    throw null;
  }
}
