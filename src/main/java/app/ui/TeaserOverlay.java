/*
 * Builds a full-screen overlay of coloured teaser pages on top of a given parent and cycles
 * through them every 2.6 s until a fade-out removes it. show() assembles the views and draws the
 * first page, and showPage() reposts itself to advance. onLoaded() goes through scheduleDismiss(),
 * which keeps a minimum display time counted from construction, while onFailed() posts
 * hideRunnable instead. The flags dismissRequested and dismissing are shared with the
 * ViewRemovalTask instances this class posts with kinds 12, 1 and 0.
 */
package app.ui;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.R;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Full-screen intro overlay showing a series of feature teasers.
 */
public final class TeaserOverlay {
    public final MainActivity activity;
    public final ViewGroup parent;
    /**
     * Four teasers are fixed in the constructor; pageIndex cycles through them as 0, 1, 2, 3, 0
     * and so on.
     */
    public final List<Teaser> teasers;
    public final FrameLayout container;
    /**
     * Two icon views take turns: page i draws into icons[i % 2], so one can fade in while the
     * other fades out.
     */
    public final ImageView[] icons;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView bodyView;
    public final LinearLayout rowTop;
    public final LinearLayout rowBottom;
    /**
     * Timing baseline for the 800 ms minimum. Elapsed realtime is not affected by changes to the
     * wall clock.
     */
    public final long startTime;
    /**
     * Kept as a single instance so that dismiss() can cancel the same object that onFailed()
     * posted, because removeCallbacks matches by instance.
     */
    public final ViewRemovalTask hideRunnable;
    public int pageIndex;

    /**
     * Starts at -1, so the first showPage() call with pageIndex 0 is not skipped.
     */
    public int lastIndex;
    /** Set once a dismiss has been requested. */
    public boolean dismissRequested;
    /** Set once the fade-out has started. */
    public boolean dismissing;

    /**
     * Only creates the views and data; nothing is attached to the parent until show() runs, but
     * the minimum-time clock already starts here.
     */
    public TeaserOverlay(MainActivity activity, ViewGroup parent) {
        this.activity = activity;
        this.parent = parent;
        this.teasers = CollectionsKt.listOf(new Teaser[]{
                new Teaser(R.drawable.teaser_voip, "\u062a\u0644\u0641\u0646 \u0648\u06cc\u067e",
                        "\u0635\u062f\u0627\u06cc\u062a\u0627\u0646\u060c \u062a\u0627 \u0627\u0641\u0642",
                        "\u0647\u0631 \u062a\u0645\u0627\u0633 \u067e\u0644\u06cc \u0627\u0633\u062a \u0645\u06cc\u0627\u0646 \u0634\u0645\u0627 \u0648 \u0645\u0634\u062a\u0631\u06cc\u061b \u0627\u0632 \u062f\u0644\u0650 \u067e\u0631\u0648\u0646\u062f\u0647 \u0648 \u062a\u0646\u0647\u0627 \u0628\u0627 \u06cc\u06a9 \u0644\u0645\u0633.",
                        -13058568),
                new Teaser(R.drawable.teaser_accounting, "\u062d\u0633\u0627\u0628\u062f\u0627\u0631\u06cc",
                        "\u062d\u0633\u0627\u0628\u200c\u0647\u0627\u06cc\u06cc \u0632\u0644\u0627\u0644\u060c \u0686\u0648\u0646 \u0622\u0628\u0650 \u0622\u0631\u0627\u0645",
                        "\u0647\u0631 \u0631\u06cc\u0627\u0644 \u062f\u0631 \u062c\u0627\u06cc \u062e\u0648\u06cc\u0634\u061b \u0633\u0648\u062f \u0648 \u0632\u06cc\u0627\u0646\u060c \u0647\u0645\u06cc\u0634\u0647 \u0631\u0648\u0634\u0646 \u0648 \u0628\u0647\u200c\u0631\u0648\u0632.",
                        -13315175),
                new Teaser(R.drawable.teaser_engineering,
                        "\u0641\u0646\u06cc \u0648 \u0645\u0647\u0646\u062f\u0633\u06cc",
                        "\u0647\u0631 \u067e\u0631\u0648\u0698\u0647\u060c \u0642\u0644\u0647\u200c\u0627\u06cc \u062a\u0627\u0632\u0647",
                        "\u0627\u0632 \u0646\u062e\u0633\u062a\u06cc\u0646 \u0628\u0627\u0632\u062f\u06cc\u062f \u062a\u0627 \u0622\u062e\u0631\u06cc\u0646 \u06af\u0632\u0627\u0631\u0634\u060c \u06af\u0627\u0645\u200c\u0628\u0647\u200c\u06af\u0627\u0645 \u0648 \u0628\u06cc\u200c\u0644\u063a\u0632\u0634.",
                        -278748),
                new Teaser(R.drawable.teaser_meeting,
                        "\u062a\u0645\u0627\u0633 \u0635\u0648\u062a\u06cc \u0648 \u062a\u0635\u0648\u06cc\u0631\u06cc",
                        "\u062f\u06cc\u062f\u0627\u0631\u060c \u0628\u06cc\u200c\u0641\u0627\u0635\u0644\u0647",
                        "\u0686\u0647\u0631\u0647\u200c\u0628\u0647\u200c\u0686\u0647\u0631\u0647 \u0628\u0627 \u0647\u0645\u06a9\u0627\u0631\u0627\u0646\u060c \u0647\u0631 \u06a9\u062c\u0627 \u06a9\u0647 \u0628\u0627\u0634\u06cc\u062f\u061b \u0628\u06cc\u200c\u0647\u06cc\u0686 \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631 \u062c\u0627\u0646\u0628\u06cc.",
                        -3885571)});
        this.container = new FrameLayout(activity);
        this.icons = new ImageView[]{new ImageView(activity), new ImageView(activity)};
        this.titleView = new TextView(activity);
        this.subtitleView = new TextView(activity);
        this.bodyView = new TextView(activity);
        this.rowTop = new LinearLayout(activity);
        this.rowBottom = new LinearLayout(activity);
        this.startTime = SystemClock.elapsedRealtime();
        this.lastIndex = -1;
        this.hideRunnable = new ViewRemovalTask(this, 12);
    }

    /** Covers the parent with the overlay and shows the teasers one after another. */
    public final void show() {
        FrameLayout container = this.container;
        // Clickable, so touches do not reach the page underneath.
        container.setClickable(true);
        FrameLayout iconBox = new FrameLayout(activity);
        // Converts 120 dp to pixels; for example, density 2.75 gives 330 px, and a quarter of that
        // (82 px) pads the column's sides.
        int size = (int) (120 * activity.getResources().getDisplayMetrics().density);
        for (ImageView icon : icons) {
            // Both icons start invisible; showPage() fades in the one for the current page.
            icon.setAlpha(0.0f);
            iconBox.addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        }
        rowTop.setOrientation(LinearLayout.VERTICAL);
        rowTop.setGravity(Gravity.CENTER);
        rowTop.addView(iconBox);
        rowTop.addView(titleView);
        rowTop.addView(subtitleView);
        titleView.setTextSize(24.0f);
        subtitleView.setTextSize(16.0f);
        bodyView.setTextSize(14.0f);
        for (TextView text : new TextView[]{titleView, subtitleView, bodyView}) {
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
        }
        rowBottom.setOrientation(LinearLayout.VERTICAL);
        rowBottom.setGravity(Gravity.CENTER);
        rowBottom.addView(bodyView);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(size / 4, 0, size / 4, 0);
        column.addView(rowTop);
        column.addView(rowBottom);
        container.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Attached to the parent only after its content is built, as a MATCH_PARENT child, and
        // then the first page is drawn.
        parent.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showPage();
    }

    /** Shows the teaser at pageIndex, fading its icon in over the previous one, and moves on after 2.6 s. */
    public final void showPage() {
        // Once the fade-out has begun, no more pages are drawn. A repeat call for the page already
        // shown, such as show() running twice before the delayed step, returns here instead of
        // starting a second loop.
        if (this.dismissing || this.pageIndex == this.lastIndex) {
            return;
        }
        this.lastIndex = this.pageIndex;
        Teaser teaser = this.teasers.get(this.pageIndex);
        // For example, page 2 draws into icons[0] and fades icons[1] out; page 3 swaps them back.
        ImageView shown = this.icons[this.pageIndex % 2];
        this.icons[(this.pageIndex + 1) % 2].animate().alpha(0.0f).setDuration(300L).start();
        shown.setImageResource(teaser.icon);
        shown.animate().alpha(1.0f).setDuration(300L).start();
        this.container.setBackgroundColor(teaser.color);
        this.titleView.setText(teaser.title);
        this.subtitleView.setText(teaser.subtitle);
        this.bodyView.setText(teaser.body);
        // Reposts itself on every page. dismiss() does not cancel this callback, so the dismissing
        // check at the top of showPage is what stops the cycle.
        this.container.postDelayed(() -> {
            this.pageIndex = (this.pageIndex + 1) % this.teasers.size();
            showPage();
        }, 2600L);
    }

    /** The page is up: the overlay leaves, once its minimum time has passed. */
    public final void onLoaded() {
        scheduleDismiss();
    }

    /** The page failed: the overlay makes way for the offline view. */
    public final void onFailed() {
        // Posted to the container's queue rather than run inline; dismiss() removes it if it is
        // still pending when a fade-out starts.
        this.container.post(this.hideRunnable);
    }

    /**
     * Only the first call does anything. It sets dismissing, cancels a pending hideRunnable and
     * starts a 320 ms fade with a 4% zoom, ending in a kind-0 ViewRemovalTask; later calls return
     * at once.
     */
    public final void dismiss() {
        if (this.dismissing) {
            return;
        }
        this.dismissing = true;
        ViewRemovalTask hideRunnable = this.hideRunnable;
        View container = this.container;
        container.removeCallbacks(hideRunnable);
        container.animate().alpha(0.0f).scaleX(1.04f).scaleY(1.04f).setDuration(320L).withEndAction(new ViewRemovalTask(this, 0)).start();
    }

    /** Keeps the overlay on screen for at least 800 ms before dismissing it. */
    public final void scheduleDismiss() {
        // Recorded before the dismissing check, so the request is noted even when a fade is
        // already running.
        this.dismissRequested = true;
        if (this.dismissing) {
            return;
        }
        // Remaining minimum time: if construction was 300 ms ago, the delay is 800 - 300 = 500 ms;
        // if it was 1 s ago, the delay is -200, so dismiss() runs at once.
        long delay = 800L - (SystemClock.elapsedRealtime() - this.startTime);
        if (delay <= 0L) {
            dismiss();
            return;
        }
        // With the 500 ms example above, the kind-1 task runs half a second from now.
        this.container.postDelayed(new ViewRemovalTask(this, 1), delay);
    }
}
