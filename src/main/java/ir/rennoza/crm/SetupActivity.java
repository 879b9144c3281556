/*
 * Builds the setup screen entirely in code: a header, a scrollable list of saved servers, and a
 * footer holding the error line, the address field and a connect button. A button tap and a tap on
 * a saved row both go through connect. connect normalizes the address, swaps the button label for
 * a spinner and fetches the server's update info on a worker thread. The worker packs its result
 * into three Ref holders and posts them to BackgroundTask on the UI thread. The connecting flag is
 * set before the worker starts, so any tap made while it runs is ignored.
 */
package ir.rennoza.crm;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.ui.AppPrefs;
import app.ui.BackgroundTask;
import app.ui.BaseActivity;
import app.ui.PinnedItemLongClickListener;
import app.ui.ServerEntry;
import app.ui.SetupInsetsListener;
import app.ui.UpdateInfo;
import app.ui.UrlEditorListener;
import util.FileNameUtil;
import views.ViewFactory;

import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;

import kotlin.jvm.internal.Ref;

/**
 * The setup screen: the user types the server's address, the app checks it and opens MainActivity.
 */
public class SetupActivity extends BaseActivity {
    /**
     * Created first in onCreate, because the address field's initial text and the saved list both
     * read from it; it is also passed on to the fetch.
     */
    public AppPrefs prefs;
    public EditText urlInput;
    public TextView goTextView;
    public ProgressBar progressBar;
    /**
     * True while a server check runs, so a second tap does not start another one.
     */
    public boolean connecting;
    public TextView errorText;
    public TextView recentTitle;
    public LinearLayout recentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPrefs(this);
        // Lets content draw behind the system bars; the insets listener attached just before
        // setContentView supplies the padding the header and footer need.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Children are laid out right to left; the address field and each row's address line set
        // their text direction back to LTR.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFFF5F8FC);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setPadding(dp(24), dp(40), dp(24), 0);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.aren_logo);
        header.addView(logo, new LinearLayout.LayoutParams(dp(72), dp(72)));
        TextView title = new TextView(this);
        title.setText("اتصال به سامانه");
        title.setTextColor(getColor(R.color.text));
        title.setTextSize(20);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setPadding(0, dp(12), 0, dp(4));
        header.addView(title);
        TextView subtitle = new TextView(this);
        subtitle.setText("نشانی سامانه‌ی سازمان خود را وارد کنید");
        subtitle.setTextColor(getColor(R.color.muted));
        subtitle.setTextSize(13);
        subtitle.setGravity(Gravity.CENTER);
        header.addView(subtitle);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        LinearLayout recent = new LinearLayout(this);
        recent.setOrientation(LinearLayout.VERTICAL);
        recent.setPadding(dp(20), dp(18), dp(20), 0);
        recentTitle = new TextView(this);
        recentTitle.setText("سامانه‌های قبلی");
        recentTitle.setTextColor(getColor(R.color.muted));
        recentTitle.setTextSize(13);
        recentTitle.setPadding(0, 0, 0, dp(6));
        recent.addView(recentTitle);
        recentList = new LinearLayout(this);
        recentList.setOrientation(LinearLayout.VERTICAL);
        recent.addView(recentList);
        scroll.addView(recent);
        // Zero height with weight 1 gives the list all the space between the header and the
        // footer, which keeps the footer at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(20), dp(8), dp(20), dp(24));
        errorText = new TextView(this);
        errorText.setTextColor(0xFFDC2626);
        errorText.setTextSize(13);
        errorText.setPadding(0, 0, 0, dp(8));
        errorText.setVisibility(View.GONE);
        footer.addView(errorText);
        urlInput = new EditText(this);
        urlInput.setHint("https://crm.example.com");
        urlInput.setSingleLine(true);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        urlInput.setPadding(dp(14), 0, dp(14), 0);
        urlInput.setBackground(rounded(0xFFFFFFFF, 0xFFCBD5E1));
        // Prefills the field with the server returned by prefs.getServer.
        urlInput.setText(prefs.getServer());
        // Editor actions, including the Go action set above, go to UrlEditorListener.
        urlInput.setOnEditorActionListener(new UrlEditorListener(this));
        footer.addView(urlInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        FrameLayout button = new FrameLayout(this);
        button.setBackgroundResource(R.drawable.bg_btn_primary);
        button.setClickable(true);
        button.setFocusable(true);
        goTextView = new TextView(this);
        goTextView.setText("اتصال");
        goTextView.setTextColor(0xFFFFFFFF);
        goTextView.setTextSize(16);
        goTextView.setTypeface(goTextView.getTypeface(), Typeface.BOLD);
        button.addView(goTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Shares the button's FrameLayout with the label, both centered; connect hides the label
        // and shows this in its place.
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        button.addView(progressBar, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        // Reads the field when the button is tapped, so edits made after onCreate are used.
        button.setOnClickListener(v -> connect(urlInput.getText().toString()));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        buttonParams.topMargin = dp(12);
        footer.addView(button, buttonParams);
        root.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewCompat.setOnApplyWindowInsetsListener(root, new SetupInsetsListener(header, this, footer));
        setContentView(root);
        // Runs after setContentView; it only fills recentList, which already exists by now.
        loadRecent();
    }

    public int dp(int value) {
        return ViewFactory.dp(this, value);
    }

    private GradientDrawable rounded(int color, int stroke) {
        return ViewFactory.roundedRect(color, dp(12), dp(1), stroke);
    }

    /**
     * Rebuilds the recent-servers list from the saved history. A tap connects, a long press asks
     * whether to remove it.
     */
    public void loadRecent() {
        // Clears the old rows first, so calling this again redraws the list instead of appending
        // duplicates.
        recentList.removeAllViews();
        List<ServerEntry> servers = prefs.getServers();
        // With an empty history the heading is hidden and no rows are added.
        recentTitle.setVisibility(servers.isEmpty() ? View.GONE : View.VISIBLE);
        for (ServerEntry server : servers) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            row.setBackground(rounded(0xFFFFFFFF, 0xFFE2E8F0));
            TextView name = new TextView(this);
            // A title that is empty or only whitespace shows the URL instead, so every row has a
            // visible name.
            name.setText(server.title.trim().isEmpty() ? server.url : server.title);
            name.setTextColor(getColor(R.color.text));
            name.setTextSize(15);
            row.addView(name);
            TextView address = new TextView(this);
            address.setText(server.url);
            address.setTextColor(getColor(R.color.muted));
            address.setTextSize(12);
            address.setTextDirection(View.TEXT_DIRECTION_LTR);
            row.addView(address);
            row.setOnClickListener(v -> {
                urlInput.setText(server.url);
                // The field is updated before connect so it shows the address being checked;
                // connect still trims and normalizes it on its own.
                connect(server.url);
            });
            row.setOnLongClickListener(new PinnedItemLongClickListener(this, 1, server));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(8);
            recentList.addView(row, params);
        }
    }

    public void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the typed address on a background thread by fetching its update info; BackgroundTask
     * kind 1 then saves and opens it, asks about an untrusted certificate, or shows the error.
     */
    public void connect(String typed) {
        // A check is already running, so the tap does nothing.
        if (connecting) {
            return;
        }
        String url = typed.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // Both blank input and input made only of slashes end up empty here and show the error
        // without starting a thread.
        if (url.isEmpty()) {
            showError("نشانی سامانه را وارد کنید.");
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        // The flag and the UI changes are applied on the UI thread before the worker starts, so a
        // fast second tap already sees connecting as true.
        connecting = true;
        errorText.setVisibility(View.GONE);
        goTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The service lookup can return null, so the keyboard is hidden only when the service is
        // there.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
        }
        // The lambda needs an effectively final copy, because url is reassigned above.
        final String server = url;
        new Thread(() -> {
            // trusted receives the UpdateInfo, untrusted the host of a failed TLS handshake, and
            // answered is true when the server replied but gave no usable update info. On any
            // other exception all three stay empty and false.
            Ref.ObjectRef trusted = new Ref.ObjectRef();
            Ref.ObjectRef untrusted = new Ref.ObjectRef();
            Ref.BooleanRef answered = new Ref.BooleanRef();
            try {
                // Returns null when the status is not 200 or the body is not a JSON object;
                // network and certificate failures throw instead.
                UpdateInfo info = FileNameUtil.fetch(server, prefs);
                if (info != null) {
                    trusted.element = info;
                } else {
                    answered.element = true;
                }
            } catch (SSLException e) {
                // getHost can be null for an unparsable address; no host is then recorded.
                String host = Uri.parse(server).getHost();
                // Reads the host set saved under "insecure" in the SharedPreferences held by
                // prefs.target; if nothing is saved there, every failing host counts as new.
                Set<String> insecure = prefs == null ? null : ((android.content.SharedPreferences) prefs.target).getStringSet("insecure", null);
                // A host already trusted that still fails is not asked about again.
                if (host != null && (insecure == null || !insecure.contains(host))) {
                    untrusted.element = host;
                }
            } catch (Exception ignored) {
            }
            // Views may only be touched on the UI thread, so the result is posted there. The
            // thread is named "aren-setup".
            runOnUiThread(new BackgroundTask(this, trusted, untrusted, server, answered));
        }, "aren-setup").start();
    }
}
