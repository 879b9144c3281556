package app.widget;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

/**
 * An action menu presenter's state that its popup callback reads: the presenter's own menu and
 * the callback it reports to.
 */
public class ActionPresenter {
    public MenuBuilder menu;
    public MenuPresenter.Callback callback;
}
