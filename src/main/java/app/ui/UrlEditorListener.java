package app.ui;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import ir.rennoza.crm.SetupActivity;

import kotlin.jvm.internal.Intrinsics;

public final class UrlEditorListener implements TextView.OnEditorActionListener {
  public final SetupActivity activity;

  public UrlEditorListener(SetupActivity setupActivity) {
    this.activity = setupActivity;
  }

  @Override // android.widget.TextView.OnEditorActionListener
  public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
    int noValue = SetupActivity.NO_VALUE;
    // 2 is EditorInfo.IME_ACTION_GO. Returning false for other actions leaves them to the default
    // handling.
    if (i != 2) {
      return false;
    }
    SetupActivity setupActivity = this.activity;
    EditText editText = setupActivity.urlInput;
    if (editText != null) {
      setupActivity.connect(editText.getText().toString());
      return true;
    }
    // Reaching here means urlInput was never initialized, which is treated as an error.
    Intrinsics.throwUninitializedPropertyAccessException("url");
    throw null;
  }
}
