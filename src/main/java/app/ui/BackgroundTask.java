/*
 * Runs one of three jobs picked by kind, casting its generic fields back to the types that job
 * expects. Kind 0 decodes base64 data into a file in the cache's share folder and offers it
 * through the system share chooser. Kind 1 finishes a setup connection attempt in one of three
 * ways: it saves the accepted server and opens MainActivity, asks about an untrusted certificate,
 * or shows an error. Any other kind runs a Function0, optionally inside a trace section, and
 * reports success or failure to a MutableLiveData and to a future completer.
 */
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

public final class BackgroundTask implements Runnable {
    /**
     * Picks the branch in run(): 0 and 1 have their own cases, and every other value takes the
     * default branch.
     */
    public final int kind;
    /**
     * The meaning of these fields depends on kind. For kind 0, owner is the WebBridge, text the
     * base64 data, first the file name, second the MIME type and extra the caption.
     */
    public final Object owner;
    public final Object first;
    public final Object second;
    public final String text;
    public final Object extra;

    /**
     * Builds the kind 1 task. The Ref holders are only read inside run(), so whatever was stored
     * in them before run executes decides which outcome is shown.
     */
    public BackgroundTask(SetupActivity owner, Ref.ObjectRef trusted, Ref.ObjectRef untrusted, String server, Ref.BooleanRef answered) {
        this.kind = 1;
        this.owner = owner;
        this.first = trusted;
        this.second = untrusted;
        this.text = server;
        this.extra = answered;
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
                    // Files go in a share subfolder of the cache directory. mkdirs returns false
                    // when the folder already exists, which does no harm because only the later
                    // write matters.
                    File shareDir = new File(activity.getCacheDir(), "share");
                    shareDir.mkdirs();
                    File shareFile = new File(shareDir, FileNameUtil.buildFileName(fileName, mimeType));
                    // Base64.decode throws IllegalArgumentException on malformed input, and the
                    // catch below turns that into the failure toast.
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    Intrinsics.checkNotNullExpressionValue(bytes, "decode(...)");
                    FileIO.writeBytes(shareFile, bytes);
                    // The authority is the package name plus .files. It must match a FileProvider
                    // declared for the app, and the file must lie in a path that provider exposes,
                    // or getUriForFile throws IllegalArgumentException and the toast is shown.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", shareFile);
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                    Intent intent = new Intent("android.intent.action.SEND")
                            .setType(StringsKt.isBlank(mimeType) ? "application/octet-stream" : mimeType)
                            .putExtra("android.intent.extra.STREAM", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A blank MIME type, empty or only spaces, was replaced by
                    // application/octet-stream above, so receivers always get a type.
                    Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                    // The caption goes in as EXTRA_TEXT only when it contains at least one
                    // non-whitespace character.
                    if (!StringsKt.isBlank(caption)) {
                        intent.putExtra("android.intent.extra.TEXT", caption);
                    }
                    // Set before startActivity, so the flag is already on when the activity leaves
                    // the foreground for the chooser.
                    activity.ignoreLockOnResume = true;
                    activity.startActivity(Intent.createChooser(intent, "اشتراک\u200cگذاری فایل"));
                } catch (Exception e) {
                    Toast.makeText(activity, "اشتراک\u200cگذاری انجام نشد", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                SetupActivity act = (SetupActivity) this.owner;
                final Ref.ObjectRef trusted = (Ref.ObjectRef) this.first;
                final Ref.ObjectRef untrusted = (Ref.ObjectRef) this.second;
                Ref.BooleanRef answered = (Ref.BooleanRef) this.extra;
                // The in-progress flag is cleared and the spinner is swapped back for the go label
                // before any outcome is handled, so the screen is reset whether the attempt worked
                // or not.
                act.connecting = false;
                View goText = act.goTextView;
                if (goText != null) {
                    goText.setVisibility(View.VISIBLE);
                    View progress = act.progressBar;
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                        // trusted takes precedence. When it holds an UpdateInfo, the server is
                        // accepted and untrusted is never looked at.
                        if (trusted.element != null) {
                            UpdateInfo info = (UpdateInfo) trusted.element;
                            boolean sameServer;
                            AppPrefs appPrefs = act.prefs;
                            String oldServer;
                            if (appPrefs != null) {
                                // The old server is read before the new one is written, so
                                // sameServer compares against the previous value.
                                oldServer = appPrefs.getServer();
                                String url = info.url;
                                sameServer = oldServer.equals(url);

                                String title = info.title;
                                Intrinsics.checkNotNullParameter(url, "v");
                                // Server and title are written by two separate editors. apply()
                                // updates the in-memory preferences at once and saves to disk
                                // later, so reads made afterwards in this process see the new
                                // values.
                                SharedPreferences.Editor serverEditor = ((SharedPreferences) appPrefs.target).edit();
                                serverEditor = serverEditor.putString("server", url);
                                serverEditor.apply();
                                SharedPreferences.Editor titleEditor = ((SharedPreferences) appPrefs.target).edit();
                                titleEditor = titleEditor.putString("serverTitle", title);
                                titleEditor.apply();
                                // Move the chosen server to the front of the history
                                List<ServerEntry> chosen = ViewFactory.listOf(new ServerEntry(url, title));

                                // filtered keeps every saved entry whose url differs from the
                                // chosen one, so copies of that url are dropped. Example: history
                                // [B, A, C] with A chosen becomes [A, B, C], and history [B, C]
                                // becomes [A, B, C].
                                final ArrayList filtered = new ArrayList();

                                for (Object element : appPrefs.getServers()) {
                                    if (!Intrinsics.areEqual(((ServerEntry) element).url, url)) {
                                        filtered.add(element);
                                    }
                                }

                                List<ServerEntry> hist = CollectionsKt.plus(chosen, filtered);

                                appPrefs.saveServers(hist);
                                // The stored last URL is cleared only when the server actually
                                // changed, so reconnecting to the same server keeps it.
                                if (!sameServer) {
                                    appPrefs.setLastUrl("");
                                }
                                FileIO.prepareExit(act);
                                // MainActivity starts in a fresh task with nothing under it.
                                act.startActivity(new Intent(act, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                // Fade animations replace the default activity transition, and
                                // then finish removes the setup screen.
                                act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                act.finish();
                            } else {
                                // prefs was never initialized. This helper throws, so the throw
                                // null after it is never reached.
                                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                throw null;
                            }
                        } else {
                            // Untrusted certificate: the user must confirm before
                            // InsecureCertClickListener continues with host and this.text. Cancel
                            // just closes the dialog.
                            if (untrusted.element != null) {
                                // When trusted is empty, untrusted holds the host name whose
                                // certificate failed.
                                String host = (String) untrusted.element;
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(act);
                                builder.setTitle("گواهی امنیتی نامعتبر");
                                builder.setMessage("گواهی امنیتی " + host + " معتبر نیست (معمولاً در سامانه‌های داخل شبکه‌ی سازمان). فقط اگر مطمئن هستید این نشانی متعلق به سازمان شماست ادامه دهید.");
                                builder.setPositiveButton("اعتماد و ادامه", new InsecureCertClickListener(act, host, this.text, 1));
                                builder.setNegativeButton("انصراف", null);
                                ViewFactory.showDialog(builder);

                            } else {
                                // answered.element picks between the two messages. The first says
                                // the address answered but is not the expected system. The second
                                // says it could not be reached.
                                if (answered.element) {
                                    act.showError("این نشانی پاسخ داد، اما سامانه‌ی Acme Desk نیست. نشانی را بررسی کنید.");
                                } else {
                                    act.showError("به این نشانی دسترسی نیست. اتصال اینترنت یا شبکه‌ی سازمان را بررسی کنید.");

                                }
                            }
                        }
                    } else {
                        // Same pattern as for prefs: an uninitialized progress view throws here.
                        Intrinsics.throwUninitializedPropertyAccessException("progress");
                        throw null;
                    }
                } else {
                    // An uninitialized go label throws before any outcome is handled.
                    Intrinsics.throwUninitializedPropertyAccessException("goText");
                    throw null;
                }
                break;
            default:
                String label = this.text;
                Function0 block = (Function0) this.first;
                MutableLiveData target = (MutableLiveData) this.second;
                CallbackToFutureAdapter.Completer callback = (CallbackToFutureAdapter.Completer) this.extra;
                // getClass() is called only for its side effect: a null owner throws
                // NullPointerException before any work starts.
                this.owner.getClass();
                // The tracing check is read once, so the begin and end calls stay paired even if
                // tracing is switched on or off while block runs.
                boolean tracing = ViewFactory.isTraceEnabled();
                try {
                    if (tracing) {
                        Intrinsics.checkNotNullParameter(label, "label");
                        Trace.beginSection(ViewFactory.traceLabel(label));
                    }
                    // Failures from block are not rethrown. They go to target as
                    // Operation.State.FAILURE and to callback instead.
                    try {
                        block.invoke();
                        // On success the same SUCCESS state goes to both target and callback.
                        // postValue hands it to observers on the main thread, so this branch can
                        // run on any thread.
                        Operation.State.SUCCESS state = Operation.SUCCESS;
                        target.postValue(state);
                        callback.set(state);
                    } catch (Throwable error) {
                        target.postValue(new Operation.State.FAILURE(error));
                        callback.setException(error);
                    }
                } finally {
                    // This runs on both the success and the failure path and closes the section
                    // opened above on the same thread, as Trace requires.
                    if (tracing) {
                        Trace.endSection();
                    }
                }
                break;
        }
    }

    /**
     * General constructor used for kind 0 and the default kind. The argument order differs from
     * the field order: text comes second and kind comes last.
     */
    public BackgroundTask(Object owner, String text, Object first, Object second, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
        this.first = first;
        this.second = second;
        this.extra = extra;
    }
}
