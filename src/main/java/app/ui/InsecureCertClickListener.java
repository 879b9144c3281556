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
    public final int kind;

    public final BaseDialog owner;

    public final String host;

    public final Object target;

    public InsecureCertClickListener(BaseDialog baseDialog, String str, Object target, int kind) {
        this.kind = kind;
        this.owner = baseDialog;
        this.host = str;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                SslErrorHandler sslErrorHandler = (SslErrorHandler) this.target;
                AppPrefs prefs = mainActivity.getPrefs();
                SharedPreferences sharedPreferences = (SharedPreferences) mainActivity.getPrefs().target;
                Set set = SetsKt.emptySet();
                Set<String> stringSet = sharedPreferences.getStringSet("insecure", set);
                if (stringSet != null) {
                    set = stringSet;
                }
                LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(set.size() + 1));
                linkedHashSet.addAll(set);
                linkedHashSet.add(this.host);
                ((SharedPreferences) prefs.target).edit().putStringSet("insecure", linkedHashSet).apply();
                sslErrorHandler.proceed();
                return;
            default:
                SetupActivity setupActivity = (SetupActivity) this.owner;
                String str = (String) this.target;
                AppPrefs appPrefsAdapter = setupActivity.prefs;
                if (appPrefsAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                SharedPreferences sharedPreferences2 = (SharedPreferences) appPrefsAdapter.target;
                Set set2 = SetsKt.emptySet();
                Set<String> stringSet2 = sharedPreferences2.getStringSet("insecure", set2);
                if (stringSet2 != null) {
                    set2 = stringSet2;
                }
                LinkedHashSet linkedHashSet2 = new LinkedHashSet(MapsKt.mapCapacity(set2.size() + 1));
                linkedHashSet2.addAll(set2);
                linkedHashSet2.add(this.host);
                sharedPreferences2.edit().putStringSet("insecure", linkedHashSet2).apply();
                setupActivity.connect(str);
                return;
        }
    }
}
