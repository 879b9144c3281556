package app.ui;

import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.rennoza.crm.MainActivity;

/**
 * Client of the separate WebView a page of the app's own host is printed from: once the page has
 * loaded, its page size is read with the page-size script and the WebView is sent to the
 * PrintManager under the job name.
 */
public final class PrintPageClient extends WebViewClient {
    public final MainActivity activity;
    public final PrintManager printManager;
    public final String jobName;
    /** Set once the job was started, so later page loads do not print again. */
    public boolean printed;

    public PrintPageClient(MainActivity activity, PrintManager printManager, String jobName) {
        this.activity = activity;
        this.printManager = printManager;
        this.jobName = jobName;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (this.printed || "about:blank".equals(url)) {
            return;
        }
        this.printed = true;
        view.evaluateJavascript(this.activity.pageSizeScript, value -> {
            this.activity.ignoreLockOnResume = true;
            this.printManager.print(this.jobName, view.createPrintDocumentAdapter(this.jobName), MainActivity.printAttributesFor(value));
        });
    }
}
