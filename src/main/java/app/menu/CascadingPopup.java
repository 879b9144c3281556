package app.menu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * State of a cascading menu popup: the menus showing, outermost first, and the handler that
 * delays submenu opening on hover.
 */
public class CascadingPopup {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<PopupInfo> showingMenus = new ArrayList<>();
    /** Set while a menu is closed for a hover, so it closes without animation. */
    public boolean closeImmediately;
}
