package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Trace;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import views.ViewFactory;
import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.SetupActivity;
import io.FileIO;
import util.FileNameUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Operation;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * One runnable for three jobs, picked by kind. Kind 0 shares a base64 file. Kind 1 finishes a
 * server check on the setup screen. Any other value runs a traced block and reports its result.
 */
public final class BackgroundTask implements java.lang.Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final String text;
    public final Object extra;

    /**
     * Always builds kind 1. The other constructor takes the kind explicitly.
     */
    public BackgroundTask(SetupActivity owner, Ref.ObjectRef trusted, Ref.ObjectRef res, String tu, Ref.BooleanRef onTrustFinish) {
        this.kind = 1;
        this.owner = owner;
        this.first = trusted;
        this.second = res;
        this.text = tu;
        this.extra = onTrustFinish;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Writes the base64 payload to a cached file and opens the share chooser
                WebBridge bridge = (WebBridge) this.owner;
                String base64 = this.text;
                String fileName = (String) this.first;
                String mimeType = (String) this.second;
                String caption = (String) this.extra;
                MainActivity activity = bridge.activity;
                try {
                    File shareDir = new File(activity.getCacheDir(), "share");
                    // The mkdirs result is ignored. If the folder can't be made, the write fails
                    // and the catch below shows the failure toast.
                    shareDir.mkdirs();
                    // The same name and type give the same file, so an earlier share of it is
                    // overwritten.
                    File shareFile = new File(shareDir, FileNameUtil.buildFileName(fileName, mimeType));
                    // Malformed base64 throws IllegalArgumentException and ends in the same toast.
                    byte[] bytes = Base64.decode(base64, 0);
                    Intrinsics.checkNotNullExpressionValue(bytes, "decode(...)");
                    FileIO.writeBytes(shareFile, bytes);
                    // The authority is the package name plus ".files". It must match a
                    // FileProvider declared for the app, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", shareFile);
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read
                    // the content URI.
                    Intent intent = new Intent("android.intent.action.SEND")
                            .setType(StringsKt.isBlank(mimeType) ? "application/octet-stream" : mimeType)
                            .putExtra("android.intent.extra.STREAM", uri).addFlags(1);
                    Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                    if (!StringsKt.isBlank(caption)) {
                        intent.putExtra("android.intent.extra.TEXT", caption);
                    }
                    activity.ignoreLockOnResume = true;
                    activity.startActivity(Intent.createChooser(intent, "اشتراک\u200cگذاری فایل"));
                } catch (Exception e) {
                    Toast.makeText(activity, "اشتراک\u200cگذاری انجام نشد", 0).show();
                }
                break;
            case 1:
                SetupActivity act = (SetupActivity) this.owner;
                final Ref.ObjectRef good = (Ref.ObjectRef) this.first;
                final Ref.ObjectRef bad = (Ref.ObjectRef) this.second;
                Ref.BooleanRef res = (Ref.BooleanRef) this.extra;
                // The check is over, whichever branch runs below.
                act.connecting = false;
                View goText = act.goTextView;
                if (goText != null) {
                    goText.setVisibility(View.VISIBLE);
                    View progress = act.progressBar;
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                        if (good.element != null) {
                            UpdateInfo res1 = (UpdateInfo) good.element;
                            boolean sameServer;
                            AppPrefs appPrefs = act.prefs;
                            String oldServer;
                            if (appPrefs != null) {
                                oldServer = appPrefs.getServer();
                                String url = res1.url;
                                // Compared before the new address is written. Afterwards the
                                // stored server would always equal url.
                                sameServer = oldServer.equals(url);

                                AppPrefs prefs = act.prefs;
                                if (prefs != null) {
                                    String url1 = res1.url;
                                    String title = res1.title;
                                    Intrinsics.checkNotNullParameter(url1, "v");
                                    SharedPreferences.Editor e1 = ((SharedPreferences) prefs.target).edit();
                                    e1 = e1.putString("server", url1);
                                    // apply writes to disk in the background, while the in-memory
                                    // values are updated at once for the reads that follow.
                                    e1.apply();
                                    prefs = act.prefs;
                                    if (prefs != null) {
                                        SharedPreferences prefs1 = ((SharedPreferences) prefs.target);
                                        SharedPreferences.Editor editor = prefs1.edit();
                                        editor = editor.putString("serverTitle", title);
                                        editor.apply();
                                        AppPrefs prefshh = act.prefs;
                                        if (prefshh != null) {
                                            // Move the chosen server to the front of the history
                                            List<ServerEntry> list = ViewFactory.listOf(new ServerEntry(url, title));

                                            // Drops every earlier entry with this url, so the
                                            // chosen server appears only once in the saved
                                            // history.
                                            final ArrayList filtered = new ArrayList();
                                            Iterable iterable = prefshh.getServers();

                                            for (Object element : iterable) {
                                                if (!Intrinsics.areEqual(((ServerEntry) element).url, url)) {
                                                    filtered.add(element);
                                                }
                                            }

                                            List<ServerEntry> hist = CollectionsKt.plus(list, filtered);

                                            prefshh.saveServers(hist);
                                            // The last URL is cleared only when the server
                                            // changed. Reconnecting to the same server keeps it.
                                            if (!sameServer) {
                                                AppPrefs prefsh = act.prefs;
                                                if (prefsh != null) {
                                                    prefsh.setLastUrl("");
                                                } else {
                                                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                                    throw null;
                                                }
                                            }
                                            FileIO.prepareExit(act);
                                            // 268468224 is FLAG_ACTIVITY_NEW_TASK |
                                            // FLAG_ACTIVITY_CLEAR_TASK, so MainActivity starts in
                                            // a fresh task with nothing under it.
                                            act.startActivity(new Intent(act, MainActivity.class).addFlags(268468224));
                                            act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                            act.finish();
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                            throw null;
                                        }
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                throw null;
                            }
                        } else {
                            // Untrusted certificate: the user must confirm before
                            // ServerConfirmListener continues with h and this.text. Cancel just
                            // closes the dialog.
                            if (bad.element != null) {
                                String h = (String) bad.element;
                                MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(act);
                                d.setTitle("گواهی امنیتی نامعتبر");
                                String str = "گواهی امنیتی " + h + " معتبر نیست (معمولاً در سامانه‌های داخل شبکه‌ی سازمان). فقط اگر مطمئن هستید این نشانی متعلق به سازمان شماست ادامه دهید.";

                                d.setMessage(str);
                                String string = "اعتماد و ادامه";
                                String tu = this.text;
                                InsecureCertClickListener listener = new InsecureCertClickListener(act, h, tu, 1);
                                d.setPositiveButton(string, listener);
                                d.setNegativeButton("انصراف", null);
                                ViewFactory.showDialog(d);

                            } else {
                                // res.g picks between the two messages. The first says the address
                                // answered but is not the expected system. The second says it
                                // could not be reached.
                                if (res.element) {
                                    act.showError("این نشانی پاسخ داد، اما سامانه‌ی Acme Desk نیست. نشانی را بررسی کنید.");
                                } else {
                                    act.showError("به این نشانی دسترسی نیست. اتصال اینترنت یا شبکه‌ی سازمان را بررسی کنید.");

                                }
                            }
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("progress");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("goText");
                    throw null;
                }
                break;
            default:
                Object holder = this.owner;
                String label = this.text;
                Function0 block = (Function0) this.first;
                MutableLiveData target = (MutableLiveData) this.second;
                CallbackToFutureAdapter.Completer callback = (CallbackToFutureAdapter.Completer) this.extra;
                holder.getClass();
                // Read once, so begin and end stay paired even if tracing is switched on mid-run.
                boolean tracing = ViewFactory.isTraceEnabled();
                try {
                    if (tracing) {
                        Intrinsics.checkNotNullParameter(label, "label");
                        String label1 = label;
                        Trace.beginSection(ViewFactory.traceLabel(label1));
                    }
                    // Failures from block are not rethrown. They go to target as u1.x_2 and to
                    // callback instead.
                    try {
                        block.invoke();
                        Operation.State.SUCCESS state = Operation.SUCCESS;
                        target.postValue(state);
                        callback.set(state);
                    } catch (Throwable error) {
                        target.postValue(new Operation.State.FAILURE(error));
                        callback.setException(error);
                    }
                } finally {
                    // finally ends the section on every path, including errors thrown by the
                    // reporting calls.
                    if (tracing) {
                        Trace.endSection();
                    }
                }
                break;
        }
    }

    public BackgroundTask(Object owner, String text, Object first, Object second, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
        this.first = first;
        this.second = second;
        this.extra = extra;
    }
}
