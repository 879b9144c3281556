package ir.rennoza.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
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

/** Issue 6: share, shareFile, saveFile, setRefreshable and pageShown through window.ArenApp. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    MainActivity activity;
    WebBridge bridge;

    void start() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("aren", 0).edit().putString("server", "http://127.0.0.1:8765").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebBridge) shadowOf(activity.web).getJavascriptInterface("ArenApp");
        bridge.enabled = true;
        shadowOf(activity).getNextStartedActivity();
    }

    Intent chooserTarget() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void shareSendsJoinedTextWithSubject() {
        start();
        bridge.share("Invoice 12", "Total due", "http://127.0.0.1:8765/Invoices/12");
        Intent send = chooserTarget();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Total due\nhttp://127.0.0.1:8765/Invoices/12", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invoice 12", send.getStringExtra(Intent.EXTRA_SUBJECT));
        bridge.share(" ", "only text", "  ");
        send = chooserTarget();
        assertEquals("only text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
        assertTrue(activity.ignoreLockOnResume);
    }

    @Test
    public void shareFileGoesThroughFileProviderAndBadBase64Toasts() throws Exception {
        start();
        bridge.shareFile(b64("a,b\n1,2"), "report", "text/csv", "Monthly report");
        Intent send = chooserTarget();
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("ir.rennoza.crm.files", uri.getAuthority());
        assertEquals("text/csv", send.getType());
        assertEquals("Monthly report", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File file = new File(new File(activity.getCacheDir(), "share"), "report.csv");
        assertEquals("a,b\n1,2", new String(Files.readAllBytes(file.toPath())));
        bridge.shareFile(b64("%PDF"), "x.pdf", "", "");
        send = chooserTarget();
        assertEquals("application/octet-stream", send.getType());
        assertFalse(send.hasExtra(Intent.EXTRA_TEXT));
        bridge.shareFile("@@not base64@@", "bad", "text/plain", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("اشتراک\u200cگذاری انجام نشد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFileWritesToMediaStoreDownloads() {
        start();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setNextDatabaseIdForInserts(7);
        Uri expected = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(expected, out);
        bridge.saveFile(b64("hello"), "note", "text/plain");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG " + ShadowToast.getTextOfLatestToast() + resolver.getInsertStatements().size());
        assertArrayEquals("hello".getBytes(), out.toByteArray());
        android.content.ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("note.txt", values.getAsString("_display_name"));
        assertEquals("Download/Norvik", values.getAsString("relative_path"));
        assertEquals("«note.txt» در پوشه‌ی دانلود ذخیره شد", ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(expected, view.getData());
        bridge.saveFile("%%%", "bad", "text/plain");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ذخیره‌ی فایل انجام نشد", ShadowToast.getTextOfLatestToast());
        assertEquals(1, resolver.getInsertStatements().size());
    }

    @Test
    public void setRefreshableAndPageShown() {
        start();
        assertTrue(activity.active);
        bridge.setRefreshable(false);
        assertFalse(activity.active);
        bridge.setRefreshable(true);
        assertTrue(activity.active);
        app.ui.TeaserOverlay teaser = activity.splash;
        assertNotNull(teaser.container.getParent());
        bridge.pageShown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.splash);
        assertNull(teaser.container.getParent());
        bridge.pageShown();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.splash);
    }
}
