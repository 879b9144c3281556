package app.widget;

import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.ActionMenuView;

/**
 * appcompat's action menu view that keeps the listener and menu callback it is given, for the
 * menu callback role of AppPrefs.
 */
public class ToolbarMenuView extends ActionMenuView {
    public ActionMenuView.OnMenuItemClickListener itemClickListener;
    public MenuBuilder.Callback menuCallback;

    public ToolbarMenuView(Context context) {
        super(context);
    }

    @Override
    public void setOnMenuItemClickListener(ActionMenuView.OnMenuItemClickListener listener) {
        super.setOnMenuItemClickListener(listener);
        this.itemClickListener = listener;
    }

    @Override
    public void setMenuCallbacks(MenuPresenter.Callback presenterCallback, MenuBuilder.Callback menuCallback) {
        super.setMenuCallbacks(presenterCallback, menuCallback);
        this.menuCallback = menuCallback;
    }
}
