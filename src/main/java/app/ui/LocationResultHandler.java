package app.ui;

import android.location.Location;

import ir.rennoza.crm.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Delivers the result of a location read to the page exactly once; when the
 * read yields no location, the fallback location is used, and when there is
 * none either, an error is delivered.
 */
public final class LocationResultHandler implements
        Function1 {
    public final Ref.BooleanRef state;

    public final Location fallbackLocation;

    public final MainActivity activity;

    public final String requestId;

    public LocationResultHandler(Ref.BooleanRef state, Location fallbackLocation, MainActivity activity, String requestId) {
        this.state = state;
        this.fallbackLocation = fallbackLocation;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke(Object value) {
        Location location = (Location) value;
        // The flag is checked and then set before anything is delivered, so every later call for
        // this state is ignored.
        if (!this.state.element) {
            this.state.element = true;
            if (location == null) {
                // The fallback is used only when the read itself produced null.
                location = this.fallbackLocation;
            }
            if (location != null) {
                this.activity.deliverGeoResult(this.requestId, location, null);
            } else {
                // With no location from either source, the message is passed as the error argument
                // in place of a location.
                this.activity.deliverGeoResult(this.requestId, null, "\u0645\u0648\u0642\u0639\u06cc\u062a \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f");
            }
        }
        return Unit.INSTANCE;
    }
}
