/*
 * Handles messages on a Handler for one CollectionItemHolder and synchronizes on that holder's
 * lock while handling message 0.
 */
package app.ui.accessibility;

import android.os.Handler;
import android.os.Message;

public final class ViewHandlerCallback implements Handler.Callback {

    public final CollectionItemHolder holder;

    public ViewHandlerCallback(CollectionItemHolder holder) {
        this.holder = holder;
    }

    // only message 0 is handled; any payload it carries is rejected
    @Override
    public final boolean handleMessage(Message message) {
        // Returning false lets the Handler's own handleMessage process any other message code.
        if (message.what != 0) {
            return false;
        }
        final CollectionItemHolder collectionItemHolder = this.holder;
        if (message.obj != null) {
            throw new ClassCastException();
        }
        // The monitor is the holder's lock, so this serializes with any other code that locks the
        // same holder.
        synchronized (collectionItemHolder.lock) {
            throw null;
        }
    }
}
