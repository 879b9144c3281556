package app.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import app.ui.AppPrefs;

/**
 * API 26 and up: extra data requests are accepted and add nothing, as the compat provider adds none.
 */
public class NodeProviderApi26 extends NodeProviderBase {
    public NodeProviderApi26(AppPrefs compat) {
        super(compat);
    }

    @Override
    public void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
    }
}
