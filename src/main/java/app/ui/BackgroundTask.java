package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Trace;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import common.ViewFactory;
import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.SetupActivity;
import storage.FileIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
    public BackgroundTask(SetupActivity owner, f4.f_2 trusted, f4.f_2 res, String tu, z3.j_2 onTrustFinish) {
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
                JsBridge bridge = (JsBridge) this.owner;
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
                    File shareFile = new File(shareDir, u1.b0_2.m(fileName, mimeType));
                    // Malformed base64 throws IllegalArgumentException and ends in the same toast.
                    byte[] bytes = Base64.decode(base64, 0);
                    z3.g_2.d(bytes, "decode(...)");
                    FileIO.writeBytes(shareFile, bytes);
                    // The authority is the package name plus ".files". It must match a
                    // FileProvider declared for the app, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", shareFile);
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read
                    // the content URI.
                    Intent intent = new Intent("android.intent.action.SEND")
                            .setType(f4.g_2.d0(mimeType) ? "application/octet-stream" : mimeType)
                            .putExtra("android.intent.extra.STREAM", uri).addFlags(1);
                    z3.g_2.d(intent, "addFlags(...)");
                    if (!f4.g_2.d0(caption)) {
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
                final f4.f_2 good = (f4.f_2) this.first;
                final f4.f_2 bad = (f4.f_2) this.second;
                z3.j_2 res = (z3.j_2) this.extra;
                // The check is over, whichever branch runs below.
                act.connecting = false;
                View goText = act.goTextView;
                if (goText != null) {
                    goText.setVisibility(View.VISIBLE);
                    View progress = act.progressBar;
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                        if (good.h != null) {
                            UpdateInfo res1 = (UpdateInfo) good.h;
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
                                    z3.g_2.e(url1, "v");
                                    SharedPreferences.Editor e1 = ((SharedPreferences) prefs.preferences).edit();
                                    e1 = e1.putString("server", url1);
                                    // apply writes to disk in the background, while the in-memory
                                    // values are updated at once for the reads that follow.
                                    e1.apply();
                                    prefs = act.prefs;
                                    if (prefs != null) {
                                        SharedPreferences prefs1 = ((SharedPreferences) prefs.preferences);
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
                                                if (!z3.g_2.a(((ServerEntry) element).url, url)) {
                                                    filtered.add(element);
                                                }
                                            }

                                            List<ServerEntry> hist = n3.j_2.n0(list, filtered);

                                            prefshh.saveServers(hist);
                                            // The last URL is cleared only when the server
                                            // changed. Reconnecting to the same server keeps it.
                                            if (!sameServer) {
                                                AppPrefs prefsh = act.prefs;
                                                if (prefsh != null) {
                                                    prefsh.setLastUrl("");
                                                } else {
                                                    z3.g_2.h("prefs");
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
                                            z3.g_2.h("prefs");
                                            throw null;
                                        }
                                    } else {
                                        z3.g_2.h("prefs");
                                        throw null;
                                    }
                                } else {
                                    z3.g_2.h("prefs");
                                    throw null;
                                }
                            } else {
                                z3.g_2.h("prefs");
                                throw null;
                            }
                        } else {
                            // Untrusted certificate: the user must confirm before
                            // ServerConfirmListener continues with h and this.text. Cancel just
                            // closes the dialog.
                            if (bad.h != null) {
                                String h = (String) bad.h;
                                s2.b_2 d = new s2.b_2(act);
                                g.b_2 params = (g.b_2) d.h;
                                params.d = "گواهی امنیتی نامعتبر";
                                String str = androidx.activity.g_2.i("گواهی امنیتی ", h, " معتبر نیست (معمولاً در سامانه‌های داخل شبکه‌ی سازمان). فقط اگر مطمئن هستید این نشانی متعلق به سازمان شماست ادامه دهید.");

                                params.f = str;
                                String string = "اعتماد و ادامه";
                                String tu = this.text;
                                ServerConfirmListener listener = new ServerConfirmListener(act, h, tu, 1);
                                d.d(string, listener);
                                d.b("انصراف", null);
                                ViewFactory.showDialog(d);

                            } else {
                                // res.g picks between the two messages. The first says the address
                                // answered but is not the expected system. The second says it
                                // could not be reached.
                                if (res.g) {
                                    act.showError("این نشانی پاسخ داد، اما سامانه‌ی Acme Desk نیست. نشانی را بررسی کنید.");
                                } else {
                                    act.showError("به این نشانی دسترسی نیست. اتصال اینترنت یا شبکه‌ی سازمان را بررسی کنید.");

                                }
                            }
                        }
                    } else {
                        z3.g_2.h("progress");
                        throw null;
                    }
                } else {
                    z3.g_2.h("goText");
                    throw null;
                }
                break;
            default:
                u1.j_2 holder = (u1.j_2) this.owner;
                String label = this.text;
                y3.a_2 block = (y3.a_2) this.first;
                androidx.lifecycle.z_2 target = (androidx.lifecycle.z_2) this.second;
                r.i callback = (r.i) this.extra;
                holder.getClass();
                // Read once, so begin and end stay paired even if tracing is switched on mid-run.
                boolean tracing = ViewFactory.isTraceEnabled();
                try {
                    if (tracing) {
                        z3.g_2.e(label, "label");
                        String label1 = label;
                        Trace.beginSection(ViewFactory.traceLabel(label1));
                    }
                    // Failures from block are not rethrown. They go to target as u1.x_2 and to
                    // callback instead.
                    try {
                        block.b();
                        u1.y_2 state = u1.j_2.c;
                        target.f(state);
                        callback.a(state);
                    } catch (Throwable error) {
                        target.f(new u1.x_2(error));
                        callback.b(error);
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
