package app.ui;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * Re-applies the call's audio route when a headset, Bluetooth or USB device comes or goes.
 */
public final class AudioDeviceListener extends AudioDeviceCallback {
    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        onDevicesChanged();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        onDevicesChanged();
    }

    private static void onDevicesChanged() {
        if (AudioRouter.enabled) {
            AudioRouter.routeAudioToDevice();
            AudioRouter.notifyRouteChanged();
        }
    }
}
