package app.ui;

/**
 * The app's colours. background is the accent the sheets tint icons and links with.
 */
public final class ThemeColors {
    public final int background;

    public ThemeColors(int background) {
        this.background = background;
    }
}
