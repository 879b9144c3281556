/*
 * Switch-change action for three settings, chosen by kind. Kind 0 turns the biometric lock on only
 * when the device can authenticate, kind 1 stores the call-speaker choice, and any other kind
 * stores the notification choice, calls FileIO.refresh and asks for notification permission when
 * turned on. Each branch that accepts the change writes one boolean into the SharedPreferences
 * behind the activity's prefs and returns Unit.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import io.FileIO;
import ir.rennoza.crm.MainActivity;

import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;

import kotlin.jvm.functions.Function2;

public final class SettingsToggleListener implements
        Function2 {
    public final int kind;

    public final PageListBuilder pageList;

    public SettingsToggleListener(PageListBuilder pageList, int kind) {
        this.kind = kind;
        this.pageList = pageList;
    }

    @Override
    public final Object invoke(Object checked, Object view) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = pageList.activity;
                // The checked value arrives boxed; anything other than a Boolean would throw
                // ClassCastException here.
                boolean enabled = (Boolean) checked;
                SwitchCompat toggle = (SwitchCompat) view;
                // enabling is refused when no biometric or device credential is set up
                if (enabled && BiometricManager.from(activity).canAuthenticate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL
                        : BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
                    // The switch is turned back off and nothing is written, so the stored
                    // "biometric" value stays as it was.
                    toggle.setChecked(false);
                    Toast.makeText(activity, "\u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0627\u062b\u0631 \u0627\u0646\u06af\u0634\u062a \u06cc\u0627 \u0642\u0641\u0644 \u0635\u0641\u062d\u0647 \u062a\u0646\u0638\u06cc\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                } else {
                    ((SharedPreferences) activity.getPrefs().target).edit().putBoolean("biometric", enabled).apply();
                }
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                boolean enabled = (Boolean) checked;
                ((SharedPreferences) pageList.activity.getPrefs().target).edit().putBoolean("callSpeaker", enabled).apply();
                return kotlin.Unit.INSTANCE;
            }
            default: {
                boolean enabled = (Boolean) checked;
                MainActivity activity = pageList.activity;
                ((SharedPreferences) activity.getPrefs().target).edit().putBoolean("notify", enabled).apply();
                // Runs for both on and off; only turning the setting on also requests notification
                // permission.
                FileIO.refresh(activity);
                if (enabled) {
                    activity.requestNotificationPermission(true);
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
