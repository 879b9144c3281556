package app.ui;

import android.webkit.WebView;

import ir.rennoza.crm.MainActivity;

public final class LoadHomeRunnable implements Runnable {

    public final int mode;

    public final WebView webView;

    public final MainActivity activity;

    public LoadHomeRunnable(WebView webView , MainActivity activity , int mode) {
        this.mode = mode;
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public final void run() {

        switch (this.mode){
            case 0:
                String url = activity.getPrefs().getServer().concat("/");
                WebView view = webView;
                view.loadUrl(url);
                break;

            default:
                String url2 = activity.getPrefs().getServer().concat("/");
                WebView view2 = webView;
                view2.loadUrl(url2);
                break;

        }

    }
}
