/*
 * Records each swipe direction set on material's SwipeDismissBehavior in a public field that
 * starts as SWIPE_DIRECTION_ANY, so the current direction can be read back.
 */
package app.widget;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

/**
 * material's swipe-dismiss behavior with its swipe direction readable.
 */
public class SwipeDismiss<V extends View> extends SwipeDismissBehavior<V> {
    public int direction = SWIPE_DIRECTION_ANY;

    @Override
    public void setSwipeDirection(int direction) {
        super.setSwipeDirection(direction);
        this.direction = direction;
    }
}
