/*
 * A CancellationException that carries an integer code, fixed at construction.
 */
package app.worker.background;

import java.util.concurrent.CancellationException;

public final class CancelWithCode extends CancellationException {
    public final int code;

    public CancelWithCode(int code) {
        this.code = code;
    }
}
