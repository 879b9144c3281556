/*
 * Unit tests for library classes around the app: AppPrefs storage of servers, shown notices and
 * per-account notification cursors, ConstraintFlows combining flows, SwipeDismiss,
 * TextAlignListener, menu callbacks and hover, and sheet insets. Several tests build AppPrefs from
 * a number and another object, then call that object's callbacks through it, so the one type acts
 * as a different listener in each case (11, 12, 13, 20). Each test builds its own objects on the
 * test application.
 */
package ir.rennoza.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import app.menu.CascadingPopup;
import app.menu.PopupInfo;
import app.sheet.InsetsCallback;
import app.sheet.SheetDialog;
import app.ui.AppPrefs;
import app.ui.ServerEntry;
import app.ui.TextAlignListener;
import app.widget.ActionPresenter;
import app.widget.SwipeDismiss;
import app.worker.background.ConstraintFlows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * A new AppPrefs on the test application; its target field is the SharedPreferences it reads
     * and writes.
     */
    private AppPrefs prefs() {
        return new AppPrefs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void prefsKeepAtMostSixServersInOrder() {
        AppPrefs prefs = prefs();
        ArrayList<ServerEntry> list = new ArrayList<>();
        // Eight servers are saved but only six are kept, in the given order: s1 comes first and S6
        // last.
        for (int i = 1; i <= 8; i++) {
            list.add(new ServerEntry("https://s" + i, "S" + i));
        }
        prefs.saveServers(list);
        List servers = prefs.getServers();
        assertEquals(6, servers.size());
        assertEquals("https://s1", ((ServerEntry) servers.get(0)).url);
        assertEquals("S6", ((ServerEntry) servers.get(5)).title);
        ((SharedPreferences) prefs.target).edit().putString("servers", "[1]").commit();
        assertTrue(prefs.getServers().isEmpty());
        ((SharedPreferences) prefs.target).edit().putString("server", "https://crm.example/").commit();
        assertEquals("https://crm.example", prefs.getBaseUrl());
        assertEquals("https://crm.example/", prefs.getAppHost());
    }

    @Test
    public void prefsNoticesAndCursorPerAccount() {
        AppPrefs prefs = prefs();
        prefs.markNoticeShown(1);
        prefs.markNoticeShown(2);
        prefs.addShownNotice(3);
        // Marking 2 again moves it to the end rather than adding a duplicate, so 1,2,3 becomes
        // "1,3,2".
        prefs.markNoticeShown(2);
        assertEquals("1,3,2", ((SharedPreferences) prefs.target).getString("shownNotices", ""));
        assertTrue(prefs.isNoticeShown(3));
        // 12 is not found even though both 1 and 2 are in the list, so ids are matched as whole
        // ids.
        assertFalse(prefs.isNoticeShown(12));

        SharedPreferences sp = (SharedPreferences) prefs.target;
        sp.edit().putString("server", "https://a").putString("notificationUser", "u1").commit();
        // The key joins server and user with "|", so the cursor and the initialized flag are kept
        // per account.
        assertEquals("https://a|u1", prefs.getNotificationKey());
        prefs.setNotificationCursor(41);
        prefs.markNotificationInitialized();
        assertEquals(41, prefs.getNotificationCursor());
        assertTrue(prefs.isNotificationInitialized());
        // another user on the same server starts fresh
        sp.edit().putString("notificationUser", "u2").commit();
        assertEquals(0, prefs.getNotificationCursor());
        assertFalse(prefs.isNotificationInitialized());
    }

    @Test
    public void combinerEmitsLatestValuesOfTwoFlows() throws Exception {
        List<Object> seen = new ArrayList<>();
        // Raw Flow types, since Java calls the Kotlin suspend function with an explicit
        // continuation.
        Flow numbers = FlowKt.flowOf(1, 2);
        Flow letters = FlowKt.flowOf("x", "y");
        // A suspend lambda written in Java: the second parameter is the continuation, and
        // returning Unit.INSTANCE completes without suspending.
        FlowCollector<Object> collector = (value, cont) -> {
            seen.add(value);
            return Unit.INSTANCE;
        };
        // runBlocking runs the collection to completion on this thread.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> ConstraintFlows.collect(new Flow[]{numbers, letters}, collector, cont));
        assertFalse(seen.isEmpty());
        for (Object values : seen) {
            // Each emission is a list holding the latest value of each flow, in flow order.
            assertEquals(2, ((List) values).size());
        }
        // The first emission pairs the first values and the last one pairs the last values; the
        // emissions between depend on interleaving and are not checked.
        assertEquals(Arrays.asList(1, "x"), seen.get(0));
        assertEquals(Arrays.asList(2, "y"), seen.get(seen.size() - 1));
    }

    @Test
    public void swipeDismissMovesViewOffOnItsSide() {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        // Laid out 100 px wide, so a full swipe moves the view by 100.
        view.layout(0, 0, 100, 40);
        SwipeDismiss<View> behavior = new SwipeDismiss<>();
        // Number 20 runs the dismiss action: the view moves right by its width and fades to fully
        // transparent.
        assertTrue(new AppPrefs(20, behavior).perform(view, null));
        assertEquals(100, view.getLeft());
        assertEquals(0f, view.getAlpha(), 0f);

        View other = new View(context);
        other.layout(0, 0, 100, 40);
        // Direction 1 sends the view off to the left, so its left edge becomes -100.
        behavior.setSwipeDirection(1);
        new AppPrefs(20, behavior).perform(other, null);
        assertEquals(-100, other.getLeft());
    }

    @Test
    public void textAlignListenerTouchesOnlyAddedTextViews() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout layout = new LinearLayout(context);
        TextView before = new TextView(context);
        layout.addView(before);
        // The listener is set after before was added, so it only sees views added later.
        layout.setOnHierarchyChangeListener(new TextAlignListener());
        TextView added = new TextView(context);
        View plain = new View(context);
        layout.addView(added);
        // A plain View is added to show that views other than TextView are left alone.
        layout.addView(plain);
        // 5 is View.TEXT_ALIGNMENT_VIEW_START.
        assertEquals(5, added.getTextAlignment());
        assertTrue(before.getTextAlignment() != 5);
    }

    @Test
    public void menuCallbacksAndHoverOpenSubmenuAfterDelay() {
        Context context = RuntimeEnvironment.getApplication();
        MenuBuilder root = new MenuBuilder(context);
        MenuBuilder next = new MenuBuilder(context);
        MenuBuilder sub = (MenuBuilder) root.addSubMenu("more");
        MenuItem item = ((android.view.SubMenu) sub).getItem();
        List<String> calls = new ArrayList<>();
        // The listener records "open" and returns false, so it does not consume the click.
        item.setOnMenuItemClickListener(i -> calls.add("open") && false);

        ActionPresenter presenter = new ActionPresenter();
        presenter.menu = root;
        presenter.callback = new MenuPresenter.Callback() {
            public void onCloseMenu(MenuBuilder menu, boolean all) { calls.add("closed"); }
            public boolean onOpenSubMenu(MenuBuilder menu) { calls.add("sub"); return true; }
        };
        // Number 11 forwards presenter callbacks: the root menu is not passed on (false), a
        // submenu is (true), and closing is passed on too.
        AppPrefs callbacks = new AppPrefs(11, presenter);
        assertFalse(callbacks.onOpenSubMenu(root));
        assertTrue(callbacks.onOpenSubMenu(sub));
        callbacks.onCloseMenu(sub, true);
        assertEquals(Arrays.asList("sub", "closed"), calls);
        calls.clear();

        CascadingPopup popup = new CascadingPopup();
        // Two menus are showing, at depths 0 and 1, and the hovered item belongs to the root menu.
        popup.showingMenus.add(new PopupInfo(root, 0));
        popup.showingMenus.add(new PopupInfo(next, 1));
        AppPrefs hover = new AppPrefs(12, popup);
        hover.onItemHoverEnter(root, item);
        // Nothing has opened at 100 ms; by 250 ms the 200 ms hover delay has passed, and the
        // item's submenu opens, which runs its click listener.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(calls.isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(Arrays.asList("open"), calls);
        // leaving the menu before 200 ms cancels the pending open
        hover.onItemHoverEnter(root, item);
        // Leaving before the delay cancels the open, so the count is still 1 after 300 ms.
        hover.onItemHoverExit(root, item);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, calls.size());
    }

    @Test
    public void sheetInsetsReplaceEdgeCallbackAndPadSheet() {
        // Wrapped in AppTheme so the dialog is built with the app's theme attributes.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        SheetDialog dialog = new SheetDialog(context);
        TextView content = new TextView(context);
        dialog.setContentView(content);
        // A 50 px top system inset and no others.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(0, 50, 0, 0)).build();
        AppPrefs listener = new AppPrefs(13, dialog);
        // Number 13 returns the very insets object it was given.
        assertTrue(listener.onApplyWindowInsets(content, insets) == insets);
        InsetsCallback first = dialog.edgeCallback;
        listener.onApplyWindowInsets(content, insets);
        // Each pass installs a new edge callback in place of the previous one.
        assertTrue(dialog.edgeCallback != first);
        // Sliding at offset 0 pads the sheet's top by the 50 px inset.
        dialog.edgeCallback.onSlide(dialog.sheetView, 0f);
        assertEquals(50, dialog.sheetView.getPaddingTop());
    }
}
