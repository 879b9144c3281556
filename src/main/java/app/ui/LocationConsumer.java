/*
 * Adapts a java.util.function.Consumer callback to LocationResultHandler by casting each value to
 * Location and forwarding it, null included.
 */
package app.ui;

import android.location.Location;

import java.util.function.Consumer;

public final class LocationConsumer implements
        Consumer {
    public final LocationResultHandler handler;

    public LocationConsumer(LocationResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void accept(Object value) {
        Location location = (Location) value;
        handler.invoke(location);
    }
}
