package app.ui;

public final class PageSpec {
    public final int type;
    public final String url;
    public final String title;
    public final kotlin.jvm.functions.Function0 header;
    public final String[] allowedHosts;
    public final kotlin.jvm.functions.Function0 footer;

    public PageSpec(int type, String url, String title, kotlin.jvm.functions.Function0 header, String[] allowedHosts, kotlin.jvm.functions.Function0 footer) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.header = header;
        this.allowedHosts = allowedHosts;
        this.footer = footer;
    }
}
