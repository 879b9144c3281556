package app.host;

/**
 * Marker kept from the merged class; it declares no calls.
 */
public interface HostCallback {
}
