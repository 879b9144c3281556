package app.ui;

import android.view.View;

import ir.rennoza.crm.MainActivity;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ResultClickListener implements View.OnClickListener {
    public final boolean wasOpen;
    public final String category;
    public final PageListBuilder pageList;
    public final List results;

    public ResultClickListener(PageListBuilder pageList, List results, boolean wasOpen, String category) {
        this.pageList = pageList;
        this.results = results;
        this.wasOpen = wasOpen;
        this.category = category;
    }

    @Override
    public final void onClick(View v) {
        PageListBuilder builder = this.pageList;
        MainActivity activity = builder.activity;
        activity.performHaptic();
        List results = this.results;
        // A single match opens its page straight away. Zero or several matches keep the sheet open
        // and redraw the list with the chosen category, or with no category when wasOpen is
        // set.
        if (results.size() == 1) {
            builder.sheet.dismiss();
            activity.loadPath(((ModuleItem) CollectionsKt.first(results)).url);
        } else {
            builder.selectedCategory = this.wasOpen ? null : this.category;
            builder.renderPages("");
            builder.saveScrollState();
        }
    }
}
