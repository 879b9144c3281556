/*
 * Drives the app by hand against a CrmServer on a free port. The launcher sends a first start to
 * SetupActivity, and the run types the server's URL and presses connect. It then waits until setup
 * starts another activity, builds the launcher again and prints what that shows. print and dump
 * walk the view tree and write each visible text or loaded page to standard output, so the run
 * reports the screens instead of asserting on them.
 */
package ir.rennoza.crm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CrmServer;

/**
 * The README's start command (not part of the test suite): starts the CRM server stand-in, then the
 * app from its launcher activity, and prints what each screen shows. A first start shows the setup
 * screen; after the server's address is typed and connected, the launcher shows the server's page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, and server.url carries the chosen one.
        CrmServer server = CrmServer.start(0);
        System.out.println("== CRM server stand-in at " + server.url);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent the launcher started is used to build the screen it asked for.
        Intent next = shadowOf(first).getNextStartedActivity();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        print("== First start: " + setup.getClass().getSimpleName(), setup.getWindow().getDecorView());
        setup.urlInput.setText(server.url);
        ((View) setup.goTextView.getParent()).performClick();
        Intent opened = null;
        // The connect result arrives asynchronously, so the loop sleeps and drains the main looper
        // up to 100 times, about 5 s in all. It stops early once setup has started an activity; if
        // none starts, "nothing" is printed.
        for (int i = 0; i < 100 && opened == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(setup).getNextStartedActivity();
        }
        System.out.println("== Connected, setup opens: " + (opened == null ? "nothing" : opened.getComponent().getShortClassName()));
        // Built fresh so it starts from whatever setup saved.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print("== Launcher again: " + main.getClass().getSimpleName(), main.getWindow().getDecorView());
        server.stop();
    }

    static void print(String title, View root) {
        System.out.println(title);
        dump(root, "  ");
    }

    static void dump(View v, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof WebView) {
            // A WebView is printed as the last URL loaded into it, not as its content.
            System.out.println(indent + "[page " + shadowOf((WebView) v).getLastLoadedUrl() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list of texts.
                dump(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
