package app.ui;

/**
 * One module of the page's menu, from a "mods" entry of pageInfo: t title, u url, g category,
 * s icon name, h head (extra words the menu search also matches).
 */
public final class ModuleItem {
    public final String title;
    public final String url;
    public final String category;
    public final String icon;
    public final String head;

    public ModuleItem(String title, String url, String category, String icon, String head) {
        this.title = title;
        this.url = url;
        this.category = category;
        this.icon = icon;
        this.head = head;
    }
}
