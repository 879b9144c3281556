package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import ir.rennoza.crm.SetupActivity;

public final class SetupInsetsListener implements OnApplyWindowInsetsListener {
    public final View root;
    public final SetupActivity activity;
    public final LinearLayout footer;

    public SetupInsetsListener(View view, SetupActivity setupActivity, LinearLayout linearLayout) {
        this.root = view;
        this.activity = setupActivity;
        this.footer = linearLayout;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets barInsets = insets.getInsets(519);
        Insets imeInsets = insets.getInsets(8);
        View rootView = this.root;
        rootView.setPadding(rootView.getPaddingLeft(), this.activity.dp(40) + barInsets.top, rootView.getPaddingRight(), 0);
        View footerView = this.footer;
        footerView.setPadding(footerView.getPaddingLeft(), footerView.getPaddingTop(), footerView.getPaddingRight(), Math.max(barInsets.bottom, imeInsets.bottom) + this.activity.dp(24));
        // Hide the header while the keyboard is open on short screens.
        rootView.setVisibility((imeInsets.bottom <= 0 || this.activity.getResources().getDisplayMetrics().heightPixels >= this.activity.dp(760)) ? 0 : 4);
        return insets;
    }
}
