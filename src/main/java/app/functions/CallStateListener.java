package app.functions;

/**
 * Hears every call state the page reports (CallState.listeners).
 */
public interface CallStateListener {
    void invoke(String state);
}
