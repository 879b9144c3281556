/*
 * Dialog button handler that adds a host to the "insecure" string set in preferences, then
 * continues the action that was waiting on the user. kind picks the types: 0 means a MainActivity
 * owner with an SslErrorHandler target whose page load proceeds, and any other value means a
 * SetupActivity owner with an address string it connects to. Both paths update the set in the same
 * way before continuing.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.SslErrorHandler;

import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.SetupActivity;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public final class InsecureCertClickListener implements DialogInterface.OnClickListener {
    /**
     * owner and target must match this value, or the casts in onClick throw ClassCastException.
     */
    public final int kind;

    public final BaseActivity owner;

    public final String host;

    public final Object target;

    public InsecureCertClickListener(BaseActivity owner, String host, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.host = host;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                SslErrorHandler sslErrorHandler = (SslErrorHandler) this.target;
                SharedPreferences sharedPreferences = (SharedPreferences) mainActivity.getPrefs().target;
                Set trustedHosts = SetsKt.emptySet();
                Set<String> storedHosts = sharedPreferences.getStringSet("insecure", trustedHosts);
                if (storedHosts != null) {
                    trustedHosts = storedHosts;
                }
                // A new set is built because the set returned by getStringSet must not be
                // modified; capacity fits the old entries plus one, and a host already present
                // leaves the contents unchanged.
                LinkedHashSet updatedHosts = new LinkedHashSet(MapsKt.mapCapacity(trustedHosts.size() + 1));
                updatedHosts.addAll(trustedHosts);
                updatedHosts.add(this.host);
                sharedPreferences.edit().putStringSet("insecure", updatedHosts).apply();
                // apply() only queues the write, so the load may proceed before it reaches disk.
                sslErrorHandler.proceed();
                return;
            default:
                SetupActivity setupActivity = (SetupActivity) this.owner;
                String address = (String) this.target;
                AppPrefs setupPrefs = setupActivity.prefs;
                // prefs is a late-initialised field; reading it before it is set throws instead of
                // continuing with null.
                if (setupPrefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                SharedPreferences setupPreferences = (SharedPreferences) setupPrefs.target;
                Set knownHosts = SetsKt.emptySet();
                Set<String> savedHosts = setupPreferences.getStringSet("insecure", knownHosts);
                if (savedHosts != null) {
                    knownHosts = savedHosts;
                }
                LinkedHashSet newHosts = new LinkedHashSet(MapsKt.mapCapacity(knownHosts.size() + 1));
                newHosts.addAll(knownHosts);
                newHosts.add(this.host);
                setupPreferences.edit().putStringSet("insecure", newHosts).apply();
                // Connects only after the host has been added, so the retry sees the updated set.
                setupActivity.connect(address);
                return;
        }
    }
}
