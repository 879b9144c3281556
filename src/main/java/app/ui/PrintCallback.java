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

import ir.rennoza.crm.MainActivity;

public final class PrintCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final PrintManager printManager;
    public final String jobName;

    public PrintCallback(MainActivity activity, PrintManager printManager, String jobName) {
        this.activity = activity;
        this.printManager = printManager;
        this.jobName = jobName;
    }

    @Override
    public final void onReceiveValue(String value) {
        MainActivity mainActivity = this.activity;
        mainActivity.ignoreLockOnResume = true;
        PrintDocumentAdapter adapter = mainActivity.web.createPrintDocumentAdapter(this.jobName);
        PrintAttributes attributes = MainActivity.printAttributesFor(value);
        this.printManager.print(this.jobName, adapter, attributes);
    }
}
