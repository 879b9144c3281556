package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The page state the page reports through pageInfo: its modules, the features it has, the unread
 * count and the signed-in user.
 */
public final class PageInfo {
    public final boolean shell;
    public final String path;
    public final int unread;
    public final String user;
    public final String role;
    public final String photo;
    public final Set has;
    public final List mods;

    /** The state before any page has reported: no modules, no features. */
    public PageInfo() {
        this(false, "", 0, "", "", "", new LinkedHashSet(), new ArrayList());
    }

    public PageInfo(boolean shell, String path, int unread, String user, String role, String photo, Set has, List mods) {
        this.shell = shell;
        this.path = path;
        this.unread = unread;
        this.user = user;
        this.role = role;
        this.photo = photo;
        this.has = has;
        this.mods = mods;
    }
}
