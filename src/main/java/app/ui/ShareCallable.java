package app.ui;

import java.util.concurrent.Callable;

/**
 * openShare's work on the UI thread: the link goes to the messenger app it names, and the answer
 * tells the page whether an app took it.
 */
public final class ShareCallable implements Callable<Boolean> {
    public final WebBridge bridge;
    public final String url;
    public final String name;
    public final String text;

    public ShareCallable(WebBridge bridge, String url, String name, String text) {
        this.bridge = bridge;
        this.url = url;
        this.name = name;
        this.text = text;
    }

    @Override
    public Boolean call() {
        return MessengerRouter.openLink(this.bridge.activity, this.url, this.name, this.text);
    }
}
