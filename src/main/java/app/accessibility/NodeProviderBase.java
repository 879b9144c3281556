/*
 * Lets the framework drive the compat-style provider held in compat. Node creation and focus
 * lookups return AccessibilityNodeInfoCompat objects, which are unwrapped into framework nodes,
 * with null passed on as null. Actions pass through with their arguments and result unchanged.
 */
package app.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.ui.AppPrefs;

/**
 * Framework node provider that hands each call to the compat provider (AppPrefs kind 24).
 */
public class NodeProviderBase extends AccessibilityNodeProvider {
    public final AppPrefs compat;

    public NodeProviderBase(AppPrefs compat) {
        this.compat = compat;
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        AccessibilityNodeInfoCompat info = this.compat.createNodeInfo(virtualViewId);
        // A null compat node means there is no node for that id, so unwrap is skipped to avoid a
        // NullPointerException.
        return info == null ? null : info.unwrap();
    }

    @Override
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return this.compat.performAction(virtualViewId, action, arguments);
    }

    @Override
    public AccessibilityNodeInfo findFocus(int focus) {
        AccessibilityNodeInfoCompat info = this.compat.findFocus(focus);
        return info == null ? null : info.unwrap();
    }
}
