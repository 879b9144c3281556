package app.menu;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * One menu showing in a cascading popup.
 */
public final class PopupInfo {
    public final MenuBuilder menu;
    public final int position;

    public PopupInfo(MenuBuilder menu, int position) {
        this.menu = menu;
        this.position = position;
    }
}
