package app.ui;

public final class PageSpec {
    public final int type;
    public final String url;
    public final String title;
    public final y3.a_2 header;
    public final String[] allowedHosts;
    public final y3.a_2 footer;

    public PageSpec(int type, String url, String title, y3.a_2 header, String[] allowedHosts, y3.a_2 footer) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.header = header;
        this.allowedHosts = allowedHosts;
        this.footer = footer;
    }
}
