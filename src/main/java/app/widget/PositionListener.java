package app.widget;

/** Page position callbacks: a page selected, the scroll state changed, the pages scrolled. */
public interface PositionListener {
    void onSelected(int position);

    void onStateChanged(int state);

    void onScrolled(int position, float offset);
}
