package app.ui;

/**
 * The app's colours. accent is the colour the sheets tint icons and links with.
 */
public final class ThemeColors {
    public final int accent;

    public ThemeColors(int accent) {
        this.accent = accent;
    }
}
