package app.functions;

/**
 * Hears every call state the page reports (NotificationHelper.listeners).
 */
public interface CallStateListener {
    void invoke(String state);
}
