package app.work;

/**
 * How one run of the live event stream ended.
 */
public enum StreamResult {
    /** The server closed the stream or the socket dropped; reconnect after back-off. */
    DROPPED,
    /** Refused (non-200, not an event stream) or failed to connect; reconnect after back-off. */
    FAILED,
    /** HTTP 401 or a `revoked` event: the device token is no longer valid. */
    REVOKED
}
