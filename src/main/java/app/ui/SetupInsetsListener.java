/*
 * Applies window insets to the setup screen's header and footer. The header's top padding follows
 * the system bars. The footer's bottom padding follows whichever reaches higher, the system bars
 * or the keyboard. Each gets a fixed dp margin on top. The listener changes only the padding and
 * visibility of the views given to its constructor and returns the insets as received.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import ir.rennoza.crm.SetupActivity;

public final class SetupInsetsListener implements OnApplyWindowInsetsListener {
    public final View header;
    public final SetupActivity activity;
    public final LinearLayout footer;

    public SetupInsetsListener(View header, SetupActivity activity, LinearLayout footer) {
        this.header = header;
        this.activity = activity;
        this.footer = footer;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets barInsets = insets.getInsets(519);
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        View headerView = this.header;
        // Top padding is recomputed from scratch rather than added to the current value, so
        // repeated inset passes do not accumulate, and bottom padding is forced to zero. The
        // header is later set INVISIBLE rather than GONE, so it keeps this space.
        headerView.setPadding(headerView.getPaddingLeft(), this.activity.dp(40) + barInsets.top, headerView.getPaddingRight(), 0);
        View footerView = this.footer;
        // With the maximum, an open keyboard decides the footer's offset: with a bar bottom of 48
        // px and a keyboard bottom of 800 px, the padding is 800 px plus dp(24).
        footerView.setPadding(footerView.getPaddingLeft(), footerView.getPaddingTop(), footerView.getPaddingRight(), Math.max(barInsets.bottom, imeInsets.bottom) + this.activity.dp(24));
        // Hide the header while the keyboard is open on short screens.
        headerView.setVisibility((imeInsets.bottom <= 0 || this.activity.getResources().getDisplayMetrics().heightPixels >= this.activity.dp(760)) ? View.VISIBLE : View.INVISIBLE);
        return insets;
    }
}
