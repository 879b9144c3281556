/*
 * Feeds every edit of a text field into PageListBuilder. After each change the text becomes
 * searchQuery, or an empty string when the Editable is null, and renderPages is called with it at
 * once, so each keystroke re-renders the pages. The hooks for before and during a change do
 * nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class InputWatcher implements TextWatcher {
    public final PageListBuilder pageList;

    public InputWatcher(PageListBuilder pageList) {
        this.pageList = pageList;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String text;
        if (editable == null || (text = editable.toString()) == null) {
            text = "";
        }
        PageListBuilder model = this.pageList;
        model.searchQuery = text;
        model.renderPages(model.searchQuery);
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
