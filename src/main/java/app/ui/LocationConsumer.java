package app.ui;

import android.location.Location;

import ir.rennoza.crm.MainActivity;

import java.util.function.Consumer;

/**
 * Passes each accepted value to the handler as a Location. Null passes the cast and leads the
 * handler to use its fallback. A non-Location value throws ClassCastException.
 */
public final class LocationConsumer implements
        Consumer {
    public final LocationResultHandler handler;

    public LocationConsumer(LocationResultHandler handler) {
        this.handler = handler;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object loc) {
        Location location = (Location) loc;
        int i = MainActivity.NO_FLAGS;
        handler.invoke(location);
    }
}
