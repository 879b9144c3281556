/*
 * Checks how MainActivity turns page info sent through the WebBridge into its UI state, bottom
 * bar, pins and menu sheet. Before each test, a server is saved, the activity is built, a page on
 * that server is started and the bridge is switched on. Tests feed JSON to bridge.pageInfo and
 * then idle the main looper, because the results are only checked after queued main-thread work
 * has run. The menu is opened by clicking its label in the bottom bar, and views in the sheet are
 * found by text or content description through SheetsTest.find.
 */
package ir.rennoza.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.ui.ModuleItem;
import app.ui.PageInfo;
import app.ui.WebBridge;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.CrmServer;

/** Page info, pins and the menu sheet, from the launcher activity with a saved server. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Ends with a slash, unlike MainShellTest, so paths are appended without one, as in SERVER
     * plus "Dashboard".
     */
    static final String SERVER = "http://127.0.0.1:8765/";
    /**
     * Seven modules: three with an empty g, two in CRM and two in Support. Only Faq has an h
     * value, and the search test relies on that.
     */
    static final String MODS = "[{\"t\":\"Home\",\"u\":\"/Home\",\"g\":\"\"},{\"t\":\"Reports\",\"u\":\"/Reports\",\"g\":\"\"},"
            + "{\"t\":\"Calendar\",\"u\":\"/Calendar\",\"g\":\"\"},{\"t\":\"Deals\",\"u\":\"/Crm/Deals\",\"g\":\"CRM\"},"
            + "{\"t\":\"Leads\",\"u\":\"/Crm/Leads\",\"g\":\"CRM\"},{\"t\":\"Tickets\",\"u\":\"/Support/Tickets\",\"g\":\"Support\"},"
            + "{\"t\":\"Faq\",\"u\":\"/Support/Faq\",\"g\":\"Support\",\"h\":\"help\"}]";

    MainActivity activity;
    WebView web;
    WebBridge bridge;
    SharedPreferences prefs;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("aren", 0);
        prefs.edit().putString("server", SERVER).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.web;
        bridge = (WebBridge) shadowOf(web).getJavascriptInterface("ArenApp");
        shadowOf(web).getWebViewClient().onPageStarted(web, SERVER + "Dashboard", null);
        // Enabled directly after onPageStarted, so the tests do not depend on how the page start
        // set the bridge.
        bridge.enabled = true;
    }

    void pageInfo(String json) {
        bridge.pageInfo(json);
        // Idles so whatever pageInfo posts to the main thread has run before the test reads the
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void shell(String path) {
        shell(path, "");
    }

    /**
     * A shell page whose has flags turn on search, phone and logout and turn off chat, with the
     * shared module list.
     */
    void shell(String path, String photo) {
        pageInfo("{\"shell\":true,\"path\":\"" + path + "\",\"user\":\"Sara Ahmadi\",\"role\":\"Admin\",\"photo\":\"" + photo + "\","
                + "\"has\":{\"search\":true,\"phone\":true,\"chat\":false,\"logout\":true},\"mods\":" + MODS + "}");
    }

    /**
     * Returns null when nothing matches, which the tests use to check that a view is absent.
     */
    static TextView find(View view, String text) {
        return (TextView) SheetsTest.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static EditText edit(View view) {
        return (EditText) SheetsTest.find(view, v -> v instanceof EditText);
    }

    static View described(View view, String description) {
        return SheetsTest.find(view, v -> description.contentEquals(String.valueOf(v.getContentDescription())));
    }

    /** Opens the menu sheet from the bottom bar's menu button. */
    Dialog openMenu() {
        find(activity.navBar, "منو").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A module cell of the sheet: label, its content column, then the cell. */
    static View cell(Dialog dialog, String title) {
        return (View) find(dialog.getWindow().getDecorView(), title).getParent().getParent();
    }

    @Test
    public void pageInfoSetsThePageState() {
        // The unread string is expected to parse to 12. Only true has flags are kept, and a module
        // with a blank title is dropped.
        pageInfo("{\"shell\":true,\"path\":\"/Dashboard\",\"unread\":\"۱۲\",\"user\":\"Sara\",\"role\":\"Admin\",\"photo\":\"\","
                + "\"has\":{\"search\":true,\"chat\":false},\"notificationUser\":\"42\","
                + "\"mods\":[{\"t\":\"Customers\",\"u\":\"/Customers\",\"g\":\"CRM\"},{\"t\":\" \",\"u\":\"/Blank\"}]}");
        PageInfo state = activity.uiState;
        assertEquals(12, state.unread);
        assertEquals("Sara", state.user);
        assertEquals("Admin", state.role);
        assertEquals(Arrays.asList("search"), Arrays.asList(state.has.toArray()));
        assertEquals(1, state.mods.size());
        assertEquals("/Customers", ((ModuleItem) state.mods.get(0)).url);
        assertEquals("42", prefs.getString("notificationUser", null));
        boolean counted = false;
        // Some bottom bar label must carry the unread count in parentheses.
        for (int i = 0; i < activity.navBar.getChildCount(); i++) {
            counted |= String.valueOf(((TextView) activity.navBar.getChildAt(i)).getText()).endsWith("(12)");
        }
        assertTrue(counted);
        assertEquals(View.VISIBLE, activity.navBar.getVisibility());

        // A shell page without modules keeps the old ones; "3 new" counts as 3.
        pageInfo("{\"shell\":true,\"path\":\"/Tasks\",\"unread\":\"3 new\",\"notificationUser\":\"x\"}");
        assertEquals(1, activity.uiState.mods.size());
        assertEquals(3, activity.uiState.unread);
        assertEquals("42", prefs.getString("notificationUser", null));

        // Broken JSON leaves the state as it was.
        PageInfo before = activity.uiState;
        // Unparsable JSON must leave the very same state object in place.
        pageInfo("{\"shell\":true,");
        assertSame(before, activity.uiState);

        // The login page clears the stored user; not a shell page, so no modules and no bar.
        pageInfo("{\"path\":\"/Account/Login?ReturnUrl=/\"}");
        assertEquals("", prefs.getString("notificationUser", null));
        assertTrue(activity.uiState.mods.isEmpty());
        assertEquals(View.GONE, activity.navBar.getVisibility());
    }

    @Test
    public void longPressPinsAtMostTwoNewestFirst() {
        shell("/Dashboard");
        Dialog dialog = openMenu();
        // A long click is consumed. A third pin drops the oldest, so pressing Home, Reports and
        // then Calendar leaves Calendar and Reports, newest first.
        assertTrue(cell(dialog, "Home").performLongClick());
        assertTrue(cell(dialog, "Reports").performLongClick());
        assertTrue(cell(dialog, "Calendar").performLongClick());
        assertEquals(Arrays.asList("/Calendar", "/Reports"), activity.getPinnedPaths());
        assertNotNull(find(activity.navBar, "Calendar"));
        assertNull(find(activity.navBar, "Home"));
        // Pressing a pinned one again unpins it.
        cell(dialog, "Calendar").performLongClick();
        assertEquals(Arrays.asList("/Reports"), activity.getPinnedPaths());
        // Pins belong to their server.
        prefs.edit().putString("server", "http://127.0.0.1:8766/").commit();
        assertTrue(activity.getPinnedPaths().isEmpty());
    }

    @Test
    public void menuSheetShowsProfileTilesAndFilteredModules() throws Exception {
        // A local server supplies the profile photo and is stopped in finally even if an assertion
        // fails.
        CrmServer server = CrmServer.start(0);
        try {
            shell("/Crm/Deals/12", server.url + "/Photo/me.png");
            Dialog dialog = openMenu();
            View root = dialog.getWindow().getDecorView();
            assertNotNull(find(root, "Sara Ahmadi"));
            // The initial shows until the photo from the server is drawn over it.
            TextView initial = find(root, "S");
            ImageView photo = (ImageView) ((ViewGroup) initial.getParent()).getChildAt(1);
            // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time
            // so the loaded image can be set.
            for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(photo.getDrawable());
            // The photo is fetched exactly once while the sheet is open.
            assertEquals(1, server.count("/Photo"));
        } finally {
            server.stop();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // The tiles follow the has flags: the chat tile, false here, is absent.
        assertNotNull(find(root, "جستجو"));
        assertNotNull(find(root, "تماس"));
        assertNull(find(root, "گفتگو"));
        assertNotNull(find(root, "خروج از حساب"));
        // The current page's module is selected, so its category card is open.
        assertNotNull(find(root, "Deals"));
        assertNull(find(root, "Tickets"));

        // The search field filters titles, categories and heads.
        EditText search = edit(root);
        // "help" matches only Faq's h value, so Deals is hidden; a query with no match shows the
        // empty-result text.
        search.setText("help");
        assertNotNull(find(root, "Faq"));
        assertNull(find(root, "Deals"));
        search.setText("nothing-like-this");
        assertNotNull(find(root, "موردی پیدا نشد."));
        search.setText("");

        // Opening another category and closing the sheet keeps that category for the same page.
        described(root, "Support").performClick();
        assertNotNull(find(root, "Tickets"));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        root = openMenu().getWindow().getDecorView();
        assertNotNull(find(root, "Tickets"));
        assertNull(find(root, "Deals"));

        // A tile runs the page's action and closes the sheet.
        View tile = (View) find(root, "جستجو").getParent();
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The action is passed to the page through __arenAct, with the tile's key "search" as a
        // JSON string.
        assertTrue(script, script.contains("__arenAct") && script.contains("\"search\""));

        // The refresh tile reloads the page the user is on, not the home page.
        web.loadUrl(SERVER + "Crm/Deals/12");
        ((View) find(openMenu().getWindow().getDecorView(), "تازه\u200cسازی").getParent()).performClick();
        assertEquals(SERVER + "Crm/Deals/12", shadowOf(web).getLastLoadedUrl());
    }
}
