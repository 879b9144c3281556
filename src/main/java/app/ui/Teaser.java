package app.ui;

/**
 * One page of the intro overlay: icon, title, subtitle, body text and accent colour.
 */
public final class Teaser {
    public final int icon;
    public final String title;
    public final String subtitle;
    public final String body;
    public final int color;

    public Teaser(int icon, String title, String subtitle, String body, int color) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.color = color;
    }
}
