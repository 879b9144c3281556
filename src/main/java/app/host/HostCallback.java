package app.host;

/**
 * Marker interface; it declares no calls.
 */
public interface HostCallback {
}
