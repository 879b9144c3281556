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
    public static AudioDeviceListener deviceCallback;
    public static volatile boolean enabled;
    public static Context appContext;

    public static volatile boolean useCommunicationMode;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final LinkedHashSet pendingListeners = new LinkedHashSet<>();
    public static final PollingRunnable routeLock = new PollingRunnable();

    public static final void registerDeviceCallback(boolean enable) {
        AudioManager am = getAudioManager();
        if (am == null) {
            return;
        }
        AudioDeviceListener audioDeviceListener = deviceCallback;
        if (audioDeviceListener != null) {
            try {
                am.unregisterAudioDeviceCallback(audioDeviceListener);
            } catch (Exception unused) {
            }
        }
        deviceCallback = null;
        if (enable) {
            AudioDeviceListener cb = new AudioDeviceListener();
            deviceCallback = cb;
            try {
                am.registerAudioDeviceCallback(cb, mainHandler);
            } catch (Exception unused2) {
            }
        }
    }

    public static final void applyRouteWithRetries() {
        routeAudioToDevice();
        long[] delays = {300, 1200, 3000};
        for (int i = 0; i < 3; i++) {
            long delay = delays[i];
            Handler handler = mainHandler;
            Runnable runnable = new RouteRetryRunnable();
            handler.postDelayed(runnable, delay);
        }
    }

    public static final void routeAudioToDevice() {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return;
        }
        try {
            // 3 is AudioManager.MODE_IN_COMMUNICATION
            if (audioManager.getMode() != 3) {
                audioManager.setMode(3);
            }
            if (Build.VERSION.SDK_INT < 31) {
                if (audioManager.isSpeakerphoneOn() != useCommunicationMode) {
                    audioManager.setSpeakerphoneOn(useCommunicationMode);
                    return;
                }
                return;
            }

            List<AudioDeviceInfo> availableCommunicationDevices = audioManager.getAvailableCommunicationDevices();
            Intrinsics.checkNotNullExpressionValue(availableCommunicationDevices, "getAvailableCommunicationDevices(...)");
            AudioDeviceInfo findPreferredDevice = null;
            if (useCommunicationMode) {
                // built-in speaker
                for (AudioDeviceInfo device : availableCommunicationDevices) {
                    if (device.getType() == 2) {
                        findPreferredDevice = device;
                        break;
                    }
                }
            } else {
                findPreferredDevice = findPreferredDevice(availableCommunicationDevices);
                if (findPreferredDevice == null) {
                    // built-in earpiece
                    for (AudioDeviceInfo device : availableCommunicationDevices) {
                        if (device.getType() == 1) {
                            findPreferredDevice = device;
                            break;
                        }
                    }
                }
            }
            if (findPreferredDevice != null) {
                AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
                if (communicationDevice == null || communicationDevice.getId() != findPreferredDevice.getId()) {
                    AudioRouteHelper.setCommunicationDevice(audioManager, findPreferredDevice);
                }
            }
        } catch (Exception unused) {
        }
    }


    public static final void notifyRouteChanged() {
        for (Object listener : CollectionsKt.toList(pendingListeners)) {
            ((Function0) listener).invoke();
        }
    }

    public static final AudioDeviceInfo findPreferredDevice(List<? extends AudioDeviceInfo> list) {
        // Bluetooth SCO, wired headset, wired headphones, USB headset; BLE headset second on API 31+
        ArrayList priority = CollectionsKt.arrayListOf(new Integer[]{7, 3, 4, 22});
        if (Build.VERSION.SDK_INT >= 31) {
            priority.add(1, 26);
        }
        for (Object type : priority) {
            int intValue = ((Number) type).intValue();
            for (AudioDeviceInfo device : list) {
                if (device.getType() == intValue) {
                    return device;
                }
            }
        }
        return null;
    }

    public static final AudioManager getAudioManager() {
        Context context = appContext;
        java.lang.Object obj = context != null ? context.getSystemService("audio") : null;
        return obj instanceof AudioManager ? (AudioManager) obj : null;
    }
}
