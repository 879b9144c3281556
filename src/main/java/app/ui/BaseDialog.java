/*
 * Empty abstract subclass of g.i, adding no members for subclasses.
 */
package app.ui;

import g.i;

public abstract class BaseDialog extends i {
}
