/*
 * Exercises the JavaScript interface that MainActivity registers on its WebView under the name
 * ArenApp, calling its methods directly as the page would and checking the intents, files,
 * MediaStore inserts and toasts they produce. start saves a server so the launcher opens its main
 * screen, then fetches the registered WebBridge. Work posted by the bridge runs only when the main
 * looper is drained, which idle and chooserTarget do before anything is asserted. File-sharing
 * tests first clear FileProvider's cached roots so content URIs resolve against the current test's
 * folders. The last test drives the WebChromeClient file chooser through the camera-permission,
 * capture, document and cancel paths.
 */
package ir.rennoza.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import app.ui.WebBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: share, shareFile, saveFile, setRefreshable, pageShown via window.ArenApp. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Base URI for Downloads inserts; the shadow resolver appends ids to it, 1 for the first
     * insert and 2 for the second, and saveFile's output streams are registered under those URIs.
     */
    static final Uri DL = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    MainActivity activity;
    WebBridge bridge;

    void start() {
        // A saved server is required; without one the launcher starts the setup screen instead, as
        // SetupTest shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("aren", 0).edit().putString("server", "http://127.0.0.1:8765").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the same object the page reaches as window.ArenApp, taken from the WebView's
        // shadow so its methods can be called without running JavaScript.
        bridge = (WebBridge) shadowOf(activity.web).getJavascriptInterface("ArenApp");
        bridge.enabled = true;
    }

    /** FileProvider keeps its roots in a static map; each Robolectric test has its own data folder. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Reached by reflection because the field is private; a cached entry from an earlier test
        // would point at that test's folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Runs everything queued on the main looper, where the bridge's results are delivered.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Consumes the next started activity, so successive calls see successive shares. That activity
     * must be a chooser, and the wrapped EXTRA_INTENT inside it is what would be sent.
     */
    Intent chooserTarget() {
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Flag 2 is Base64.NO_WRAP, giving a single line with no breaks.
     */
    static String b64(String s) { return Base64.encodeToString(s.getBytes(), 2); }

    @Test
    public void shareSendsJoinedTextWithSubject() {
        start();
        // The arguments are title, text and URL: text and URL are joined by a newline, and the
        // title becomes the subject.
        bridge.share("Invoice 12", "Total due", "http://127.0.0.1:8765/Invoices/12");
        Intent send = chooserTarget();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Total due\nhttp://127.0.0.1:8765/Invoices/12", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invoice 12", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A blank title and URL are dropped: only the text remains, and no subject extra is added
        // at all.
        bridge.share(" ", "only text", "  ");
        send = chooserTarget();
        assertEquals("only text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
        // Sharing sets ignoreLockOnResume, so returning from the chooser does not lock the app.
        assertTrue(activity.ignoreLockOnResume);
    }

    @Test
    public void shareFileViaFileProvider() throws Exception {
        forgetFileProviderRoots();
        start();
        // The name has no extension, so one is taken from text/csv; the checks below expect
        // report.csv in the cache's share folder.
        bridge.shareFile(b64("a,b\n1,2"), "report", "text/csv", "Monthly");
        Intent send = chooserTarget();
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI comes from the app's FileProvider authority, and the read grant on the
        // intent lets the receiving app open it.
        assertTrue(uri.toString().startsWith("content://ir.rennoza.crm.files/"));
        assertEquals("text/csv", send.getType());
        assertEquals("Monthly", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File file = new File(new File(activity.getCacheDir(), "share"), "report.csv");
        assertEquals("a,b\n1,2", new String(Files.readAllBytes(file.toPath())));
        // An empty MIME type falls back to application/octet-stream, and an empty text leaves
        // EXTRA_TEXT out.
        bridge.shareFile(b64("%PDF"), "x.pdf", "", "");
        send = chooserTarget();
        assertEquals("application/octet-stream", send.getType());
        assertFalse(send.hasExtra(Intent.EXTRA_TEXT));
        // Input that fails to decode starts nothing and only shows the failure toast.
        bridge.shareFile("@@not base64@@", "bad", "text/plain", "");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("اشتراک\u200cگذاری انجام نشد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFileToMediaStoreDownloads() {
        start();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first insert gets id 1, so the stream is registered there before saveFile writes
        // through the resolver.
        Uri expected = ContentUris.withAppendedId(DL, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(expected, out);
        bridge.saveFile(b64("hello"), "note", "text/plain");
        idle();
        assertEquals("hello", out.toString());
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        // note plus text/plain yields note.txt, saved under a relative path inside the Download
        // folder.
        assertEquals("note.txt", v.getAsString("_display_name"));
        assertEquals("Download/Norvik", v.getAsString("relative_path"));
        assertEquals("«note.txt» در پوشه‌ی دانلود ذخیره شد", ShadowToast.getTextOfLatestToast());
        // After saving, a VIEW intent opens the inserted item by its URI.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(expected, view.getData());
        out = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(DL, 2), out);
        // The slash in a/b.pdf becomes an underscore so the name stays a single file name, and the
        // empty MIME type is stored as application/octet-stream.
        bridge.saveFile(b64("%PDF"), "a/b.pdf", "");
        idle();
        assertEquals("%PDF", out.toString());
        v = resolver.getInsertStatements().get(1).getContentValues();
        assertEquals("a_b.pdf", v.getAsString("_display_name"));
        assertEquals("application/octet-stream", v.getAsString("mime_type"));
        // abcde has five characters, which is not a valid Base64 length, so decoding fails before
        // any insert: the insert count stays at 2 and the failure toast shows.
        bridge.saveFile("abcde", "bad", "text/plain");
        idle();
        assertEquals("ذخیره‌ی فایل انجام نشد", ShadowToast.getTextOfLatestToast());
        assertEquals(2, resolver.getInsertStatements().size());
    }

    @Test
    public void setRefreshableAndPageShown() {
        start();
        // Refresh starts out allowed; each setRefreshable call sets refreshAllowed directly.
        assertTrue(activity.refreshAllowed);
        bridge.setRefreshable(false);
        assertFalse(activity.refreshAllowed);
        bridge.setRefreshable(true);
        assertTrue(activity.refreshAllowed);
        // The overlay is kept in a local variable because the activity's splash field is cleared
        // once the overlay goes.
        app.ui.TeaserOverlay teaser = activity.splash;
        assertNotNull(teaser.container.getParent());
        bridge.pageShown();
        // idleFor advances the looper clock by two seconds so delayed steps run; only after that
        // are the field null and the container detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.splash);
        assertNull(teaser.container.getParent());
    }

    @Test
    public void fileChooserAsksForTheCameraThenOffersACapture() throws Exception {
        forgetFileProviderRoots();
        start();
        android.webkit.WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        // A minimal FileChooserParams for a single image pick with capture off; createIntent
        // supplies the GET_CONTENT intent used for picking.
        android.webkit.WebChromeClient.FileChooserParams params = new android.webkit.WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // A one-slot holder, because the lambda can only write through an effectively final
        // reference; it receives whatever the page's callback gets.
        Uri[][] got = new Uri[1][];
        chrome.onShowFileChooser(activity.web, value -> got[0] = value, params);
        // No camera permission yet: it is asked first; granting it opens the chooser with a capture.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.CAMERA", asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        // Result 0 is PERMISSION_GRANTED; the permission is also granted on the application so
        // later checks see it as held.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The camera intent is the first of the chooser's initial intents, with a FileProvider URI
        // as its output.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://ir.rennoza.crm.files/"));
        // The camera returns no data: the page gets the captured photo.
        shadowOf(activity).receiveResult(chooser.intent, -1, null);
        assertEquals(photo, got[0][0]);
        // A second pick with a document, then a cancelled one.
        chrome.onShowFileChooser(activity.web, value -> got[0] = value, params);
        // The camera permission is already held, so this time the chooser starts at once, without
        // a request.
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Uri doc = Uri.parse("content://docs/7");
        shadowOf(activity).receiveResult(chooser.intent, -1, new Intent().setData(doc));
        assertEquals(doc, got[0][0]);
        chrome.onShowFileChooser(activity.web, value -> got[0] = value, params);
        // Result 0 is RESULT_CANCELED, and the page's callback receives null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
        assertNull(got[0]);
    }
}
