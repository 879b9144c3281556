/*
 * Checked exception whose text sits in its own message field, while getMessage() returns null.
 */
package app.ui;

public final class InstallException extends Exception {
    public final String message;

    public InstallException(String message) {
        this.message = message;
    }
}
