package app.widget;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.MenuHostHelper;

/**
 * A toolbar's callbacks for its action menu view: items go to the host's menu providers, and a
 * mode change lets them prepare the menu.
 */
public class ToolbarCallbacks implements ActionMenuView.OnMenuItemClickListener, MenuBuilder.Callback {
    public final MenuHostHelper host;

    public ToolbarCallbacks(MenuHostHelper host) {
        this.host = host;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return this.host.onMenuItemSelected(item);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return false;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        this.host.onPrepareMenu(menu);
    }
}
