/*
 * Routes call audio between the built-in speaker, the earpiece and connected headsets, driven by
 * the shared speakerOn flag and the appContext set elsewhere. applyRouteWithRetries applies the
 * route at once and schedules retries on the main thread. routeAudioToDevice forces communication
 * mode, then uses the speakerphone switch below API 31 and the communication-device API from 31
 * up. registerDeviceCallback swaps the device listener, and notifyRouteChanged runs each function
 * in routeListeners. Until appContext is set, getAudioManager returns null and the routing methods
 * do nothing.
 */
package app.ui;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import app.work.AudioRouteHelper;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class AudioRouter {
    /**
     * Holds the one registered device listener so it can be unregistered before a replacement is
     * added.
     */
    public static AudioDeviceListener deviceCallback;
    public static volatile boolean enabled;
    public static Context appContext;

    public static volatile boolean speakerOn;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Raw set of Function0 callbacks; LinkedHashSet keeps registration order for
     * notifyRouteChanged and ignores a listener added twice.
     */
    public static final LinkedHashSet routeListeners = new LinkedHashSet<>();
    public static final RouteRecheckRunnable delayedRouteCheck = new RouteRecheckRunnable();

    /**
     * Always unregisters the previous listener first, so at most one is registered; passing false
     * only removes it. AudioManager exceptions are swallowed, and callbacks arrive on the main
     * looper through mainHandler.
     */
    public static final void registerDeviceCallback(boolean enable) {
        AudioManager am = getAudioManager();
        if (am == null) {
            return;
        }
        AudioDeviceListener audioDeviceListener = deviceCallback;
        if (audioDeviceListener != null) {
            try {
                am.unregisterAudioDeviceCallback(audioDeviceListener);
            } catch (Exception ignored) {
            }
        }
        deviceCallback = null;
        if (enable) {
            AudioDeviceListener cb = new AudioDeviceListener();
            deviceCallback = cb;
            try {
                am.registerAudioDeviceCallback(cb, mainHandler);
            } catch (Exception ignored) {
            }
        }
    }

    public static final void applyRouteWithRetries() {
        routeAudioToDevice();
        // The route is applied now and again after 300, 1200 and 3000 ms, each delay getting its
        // own posted RouteRetryRunnable; earlier posts are not removed, so a second call adds
        // three more.
        long[] delays = {300, 1200, 3000};
        for (int i = 0; i < 3; i++) {
            long delay = delays[i];
            mainHandler.postDelayed(new RouteRetryRunnable(), delay);
        }
    }

    public static final void routeAudioToDevice() {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return;
        }
        try {
            // Mode is written only when it differs, so repeated retries do not reset it each time.
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            // Below API 31 only the speakerphone switch is used, so with speakerOn false no
            // headset preference is applied on this path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (audioManager.isSpeakerphoneOn() != speakerOn) {
                    audioManager.setSpeakerphoneOn(speakerOn);
                    return;
                }
                return;
            }

            List<AudioDeviceInfo> availableCommunicationDevices = audioManager.getAvailableCommunicationDevices();
            Intrinsics.checkNotNullExpressionValue(availableCommunicationDevices, "getAvailableCommunicationDevices(...)");
            AudioDeviceInfo chosen = null;
            // If no built-in speaker is listed, chosen stays null and the current device is left
            // as it is.
            if (speakerOn) {
                // built-in speaker
                for (AudioDeviceInfo device : availableCommunicationDevices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        chosen = device;
                        break;
                    }
                }
            } else {
                chosen = findPreferredDevice(availableCommunicationDevices);
                if (chosen == null) {
                    // built-in earpiece
                    for (AudioDeviceInfo device : availableCommunicationDevices) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            chosen = device;
                            break;
                        }
                    }
                }
            }
            if (chosen != null) {
                AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
                // Compared by id so the same device is not selected again; a null current device
                // always triggers a change.
                if (communicationDevice == null || communicationDevice.getId() != chosen.getId()) {
                    AudioRouteHelper.setCommunicationDevice(audioManager, chosen);
                }
            }
        } catch (Exception unused) {
        }
    }


    public static final void notifyRouteChanged() {
        // Iterates over a copy, so a listener may add or remove listeners while being notified
        // without a ConcurrentModificationException; any element that is not a Function0 throws
        // ClassCastException here.
        for (Object listener : CollectionsKt.toList(routeListeners)) {
            ((Function0) listener).invoke();
        }
    }

    public static final AudioDeviceInfo findPreferredDevice(List<? extends AudioDeviceInfo> devices) {
        // Bluetooth SCO, wired headset, wired headphones, USB headset; BLE headset second on API 31+
        ArrayList priority = CollectionsKt.arrayListOf(new Integer[]{
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            priority.add(1, AudioDeviceInfo.TYPE_BLE_HEADSET);
        }
        // The outer loop runs over types, so type priority beats list order: with a USB headset
        // listed before a Bluetooth SCO device, the SCO device is returned.
        for (Object type : priority) {
            int deviceType = ((Number) type).intValue();
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == deviceType) {
                    return device;
                }
            }
        }
        return null;
    }

    public static final AudioManager getAudioManager() {
        Context context = appContext;
        // "audio" is the AUDIO_SERVICE name; a null context or a service of another type gives
        // null.
        Object service = context != null ? context.getSystemService("audio") : null;
        return service instanceof AudioManager ? (AudioManager) service : null;
    }
}
