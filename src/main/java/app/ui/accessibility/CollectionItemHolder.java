/*
 * Holds a lock object used for synchronization. It either wraps an accessibility
 * CollectionItemInfo or is a plain Object that ViewHandlerCallback locks on.
 */
package app.ui.accessibility;

import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

public final class CollectionItemHolder {
    public final Object lock;

    public static CollectionItemHolder instance;

    /**
     * The heading flag is always false. The returned holder's lock is the new CollectionItemInfo.
     */
    public static CollectionItemHolder obtain(boolean selected, int rowIndex, int rowSpan, int columnIndex, int columnSpan) {
        return new CollectionItemHolder(
                AccessibilityNodeInfo.CollectionItemInfo.obtain(
                        rowIndex,
                        rowSpan,
                        columnIndex,
                        columnSpan,
                        false,
                        selected
                )
        );
    }

    public CollectionItemHolder(AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo) {
        this.lock = collectionItemInfo;
    }

    /**
     * A new Handler bound to the main looper routes its messages to a ViewHandlerCallback that
     * locks this holder's lock. The constructor keeps no reference to that Handler.
     */
    public CollectionItemHolder() {
        this.lock = new Object();
        new Handler(Looper.getMainLooper(), new ViewHandlerCallback(this));
    }
}
