/*
 * Handles a string value delivered to a WebView callback by printing the activity's current web
 * page. MainActivity.printAttributesFor turns the value into print attributes, a print adapter is
 * created from the web view under the stored job name, and the job is submitted to the
 * PrintManager. ignoreLockOnResume is set first, before the print UI takes over.
 */
package app.ui;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import ir.rennoza.crm.MainActivity;

public final class PrintCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final PrintManager printManager;
    public final String jobName;

    public PrintCallback(MainActivity mainActivity, PrintManager printManager, String str) {
        this.activity = mainActivity;
        this.printManager = printManager;
        this.jobName = str;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String obj) {
        String str = obj;
        MainActivity mainActivity = this.activity;
        mainActivity.ignoreLockOnResume = true;
        WebView webView = mainActivity.web;
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(this.jobName);
        PrintAttributes attributes = MainActivity.printAttributesFor(str);
        this.printManager.print(this.jobName, adapter, attributes);
    }
}
