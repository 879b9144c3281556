package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.SetupActivity;
import views.ViewFactory;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Long-press handler. {@code kind 0} pins or unpins a module in the bottom bar
 * (at most two pins per server); any other kind asks whether a saved server
 * should be removed from the setup list.
 */
public final class PinnedItemLongClickListener implements
        View.OnLongClickListener {
    /**
     * Selects the branch. 0 means target is a PageListBuilder and item is a ModuleItem. Any other
     * value means target is a SetupActivity and item is a ServerEntry.
     */
    public final int kind;

    public final Object target;

    public final Object item;

    public PinnedItemLongClickListener(Object target, int kind, Object item) {
        this.kind = kind;
        this.target = target;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0: {
                PageListBuilder pageListBuilder = (PageListBuilder) this.target;
                ModuleItem moduleItem = (ModuleItem) this.item;
                final MainActivity mainActivity = pageListBuilder.activity;
                List pinned = mainActivity.getPinnedPaths();
                // Edits go to a fresh copy, never to the list returned by getPinnedPaths.
                ArrayList paths = new ArrayList<>(pinned);
                final String url = moduleItem.url;
                final String title = moduleItem.title;
                if (paths.contains(url)) {
                    paths.remove(url);
                } else {
                    // New pins go to the front, so the trim below drops the oldest. Example: [a,
                    // b] plus c gives [c, a, b], trimmed to [c, a].
                    paths.add(0, url);
                    // keep at most two pins
                    while (paths.size() > 2) {
                        paths.remove(paths.size() - 1);
                    }
                }
                // The pins are saved under a key built from "pinned_" and the server's hashCode,
                // so each server keeps its own list.
                AppPrefs prefs = mainActivity.getPrefs();
                ((SharedPreferences) prefs.target).edit().putString("pinned_" + prefs.getServer().hashCode(), CollectionsKt.joinToString(CollectionsKt.take(paths, 2), "\n", "", "", -1, "...", null)).apply();
                mainActivity.performHaptic();
                // The message is chosen by whether url is still in paths after the edit, which
                // tells an add from a removal.
                Toast.makeText(mainActivity, "\u00ab" + title
                        + (paths.contains(url)
                        ? "\u00bb \u0628\u0647 \u0646\u0648\u0627\u0631 \u067e\u0627\u06cc\u06cc\u0646 \u0627\u0636\u0627\u0641\u0647 \u0634\u062f"
                        : "\u00bb \u0627\u0632 \u0646\u0648\u0627\u0631 \u067e\u0627\u06cc\u06cc\u0646 \u0628\u0631\u062f\u0627\u0634\u062a\u0647 \u0634\u062f"),
                        Toast.LENGTH_SHORT).show();
                // The bar and the page list are rebuilt only after the save, so both show the new
                // pins.
                mainActivity.buildNavBar();
                pageListBuilder.renderPages("");
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
            default: {
                SetupActivity activity = (SetupActivity) this.target;
                ServerEntry server = (ServerEntry) this.item;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("\u062d\u0630\u0641 \u0627\u0632 \u0641\u0647\u0631\u0633\u062a");
                String label = server.title;
                // fall back to the address when the label is blank
                builder.setMessage((StringsKt.isBlank(label) ? server.url : label)
                        + " \u0627\u0632 \u0641\u0647\u0631\u0633\u062a \u0633\u0627\u0645\u0627\u0646\u0647\u200c\u0647\u0627\u06cc \u0642\u0628\u0644\u06cc \u062d\u0630\u0641 \u0634\u0648\u062f\u061f");
                // The server is removed only through the positive button. The negative button gets
                // no listener and only closes the dialog.
                builder.setPositiveButton("\u062d\u0630\u0641", new DialogActionListener(activity, 0, server));
                builder.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null);
                ViewFactory.showDialog(builder);
                return true;
            }
        }
    }
}
