package app.ui;

import ir.rennoza.crm.MainActivity;
import util.FileNameUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Background task that loads the update info for the configured server and
 * hands the result, or null on failure, to the UI thread.
 */
public final class AsyncLoader implements Function0 {
    /**
     * Read on the background thread when the server is looked up for the fetch.
     */
    public final AppPrefs prefsHolder;

    public final MainActivity activity;

    public final boolean manualCheck;

    public AsyncLoader(AppPrefs prefsHolder, MainActivity activity, boolean manualCheck) {
        this.prefsHolder = prefsHolder;
        this.activity = activity;
        this.manualCheck = manualCheck;
    }

    @Override
    public final Object invoke() {
        AppPrefs prefsAdapter = this.prefsHolder;
        UpdateInfo updateInfo = null;
        try {
            // Any exception from fetch is swallowed and leaves updateInfo null.
            updateInfo = FileNameUtil.fetch(prefsAdapter.getServer(), prefsAdapter);
        } catch (Exception ignored) {}
        // a failed load is passed on as null
        MainActivity mainActivity = this.activity;
        // Reached on success and on failure alike, so each load posts exactly one UpdateResultTask
        // to the UI thread.
        mainActivity.runOnUiThread(new UpdateResultTask(mainActivity, prefsAdapter, updateInfo, this.manualCheck));
        return Unit.INSTANCE;
    }
}
