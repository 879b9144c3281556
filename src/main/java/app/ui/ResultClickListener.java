package app.ui;

import android.view.View;

import ir.rennoza.crm.MainActivity;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ResultClickListener implements View.OnClickListener {
    public final boolean clearQuery;
    public final String fallbackQuery;
    public final PageListBuilder holder;
    public final List results;

    public ResultClickListener(PageListBuilder holder, List results, boolean clearQuery, String fallbackQuery) {
        this.holder = holder;
        this.results = results;
        this.clearQuery = clearQuery;
        this.fallbackQuery = fallbackQuery;
    }

    @Override
    public final void onClick(View v) {
        PageListBuilder holder0 = this.holder;
        MainActivity activity = holder0.activity;
        activity.performHaptic();
        List r = this.results;
        // A single match opens its page straight away. Zero or several matches keep the sheet open
        // and redraw the list with the chosen category, or with no category when clearQuery is
        // set.
        if (r.size() == 1) {
            holder0.pageStore.dismiss();
            activity.loadPath(((ModuleItem) CollectionsKt.first(r)).url);
        } else {
            holder0.selectedCategory = this.clearQuery ? null : this.fallbackQuery;
            holder0.renderPages("");
            holder0.saveScrollState();
        }
    }
}
