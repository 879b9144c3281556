package app.menu;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import app.ui.AppPrefs;

/**
 * Runs 200 ms after a hover: closes the menu showing after the hovered one, then opens the
 * hovered item's submenu while keeping the hovered menu open.
 */
public final class HoverRunnable implements Runnable {
    public final AppPrefs owner;
    public final PopupInfo next;
    public final MenuItem item;
    public final MenuBuilder menu;

    public HoverRunnable(AppPrefs owner, PopupInfo next, MenuItem item, MenuBuilder menu) {
        this.owner = owner;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        CascadingPopup popup = (CascadingPopup) this.owner.target;
        if (this.next != null) {
            popup.closeImmediately = true;
            this.next.menu.close(false);
            popup.closeImmediately = false;
        }
        if (this.item.isEnabled() && this.item.hasSubMenu()) {
            // 4 is FLAG_KEEP_OPEN_ON_SUBMENU_OPENED
            this.menu.performItemAction(this.item, 4);
        }
    }
}
