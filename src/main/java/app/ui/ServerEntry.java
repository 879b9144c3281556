package app.ui;

/**
 * One saved server of the setup screen's history: its address and the title the server gave.
 */
public final class ServerEntry {
    public final String url;
    public final String title;

    public ServerEntry(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
