/*
 * Runnable that, for kind 0, removes the overlay's container from its parent view. For any other
 * kind it calls dismiss() on the overlay instead.
 */
package app.ui;

public final class ViewRemovalTask implements Runnable {
    public final int kind;
    public final TeaserOverlay holder;

    public ViewRemovalTask(TeaserOverlay holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TeaserOverlay overlay = this.holder;
                overlay.parent.removeView(overlay.container);
                break;
            default:
                this.holder.dismiss();
        }
    }
}
