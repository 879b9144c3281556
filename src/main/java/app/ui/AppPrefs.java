/*
 * Wraps one object per instance and acts for it through many callback and compat interfaces at
 * once. The constructor fixes a numeric kind and an untyped target, and each method casts target
 * to the type its role needs, so calling a method meant for another role throws
 * ClassCastException. The Context constructor backs the app's stored settings: the server list,
 * the chosen server, shown notice ids, the last URL, and a notification cursor and init flag per
 * server-and-user key. Other instances wrap content-info objects and builders, input content, node
 * providers, menu presenters, toolbars, popups, sheet dialogs, swipe behaviors, dialog fragments,
 * the WebView provider factory, the profile install receiver, or the main activity for its splash
 * theme.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.MenuItemHoverListener;
import androidx.core.os.CancellationSignal;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller;
import androidx.webkit.internal.WebViewProviderFactory;

import app.accessibility.NodeProviderApi26;
import app.accessibility.NodeProviderBase;
import app.host.HostCallback;
import app.inputcontent.InputContentApi25;
import app.menu.CascadingPopup;
import app.menu.HoverRunnable;
import app.menu.PopupInfo;
import app.sheet.InsetsCallback;
import app.sheet.SheetDialog;
import app.support.InputContentBase;
import app.viewcompat.ContentBuilder;
import app.viewcompat.ContentInfoWrapper;
import app.viewcompat.ContentSource;
import app.widget.ActionPresenter;
import app.widget.PositionListener;
import app.widget.SwipeDismiss;
import app.widget.ToolbarCallbacks;
import app.widget.ToolbarMenuView;
import app.work.AudioRouteHelper;

import com.google.android.material.behavior.SwipeDismissBehavior;

import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.chromium.support_lib_boundary.DropDataContentProviderBoundaryInterface;
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.TracingControllerBoundaryInterface;
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppPrefs implements Observer, CancellationSignal.OnCancelListener, HostCallback, AccessibilityViewCommand, PositionListener, MenuPresenter.Callback, MenuBuilder.Callback, MenuItemHoverListener, OnApplyWindowInsetsListener, ContentBuilder, ContentSource, WebViewProviderFactory, ProfileInstaller.DiagnosticsCallback {
    /**
     * Role tag set by the constructors: 0 for preferences, 21 for a content builder, 22 for a
     * ContentInfo, 24 for a node provider, 25 for input content, or any value passed in; toString
     * is the only method that reads it.
     */
    public final int kind;
    /**
     * The wrapped object; its runtime type must match the methods called on this instance, since
     * nothing checks it against kind.
     */
    public Object target;

    /**
     * Preferences-backed role (kind 0) over the "aren" file opened in private mode. All server,
     * notice and notification methods need this constructor.
     */
    public AppPrefs(Context context) {
        this.kind = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("aren", Context.MODE_PRIVATE);
        this.target = sharedPreferences;
    }

    /**
     * Only kind 24 gets a target here: a node provider chosen by SDK level. Every other kind
     * leaves target null, so any method that uses it fails until the public field is assigned.
     */
    public AppPrefs(int kind) {
        this.kind = kind;
        switch (kind) {
            case 24:
                // The API 26 provider is used on Android O and newer, the base one below it; both
                // receive this object.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.target = new NodeProviderApi26(this);
                    return;
                } else {
                    this.target = new NodeProviderBase(this);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Kind 25 stores the content URI, description and link URI in the variant for Android 7.1
     * (N_MR1) and newer, or in the base variant on older releases.
     */
    public AppPrefs(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.kind = 25;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            this.target = new InputContentApi25(contentUri, description, linkUri);
        } else {
            this.target = new InputContentBase(contentUri, description, linkUri);
        }
    }

    /**
     * Kind 22. The getClass() call throws NullPointerException on a null argument, so a null
     * ContentInfo fails here rather than in a later getter.
     */
    public AppPrefs(ContentInfo contentInfo) {
        this.kind = 22;
        contentInfo.getClass();
        this.target = contentInfo;
    }

    /**
     * Kind 21. setLinkUri, setExtras, setFlags and build later cast this target to
     * ContentInfo.Builder, so createContentBuilder must return one.
     */
    public AppPrefs(ClipData clipData, int source) {
        this.kind = 21;
        this.target = AudioRouteHelper.createContentBuilder(clipData, source);
    }

    /**
     * Used for every role the other constructors don't cover; kind and target are stored as given.
     */
    public AppPrefs(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Parses the "servers" JSON array into ServerEntry objects. A missing or null value reads as
     * "[]". Any failure, including an element that is not an object, returns an empty list
     * instead of a partial list. optString turns a missing url or title into "", so [{"url":"a"}]
     * gives one entry with url "a" and title "".
     */
    public List getServers() {
        SharedPreferences prefs = (SharedPreferences) this.target;
        String stored = prefs.getString("servers", "[]");
        try {
            String json = stored != null ? stored : "[]";
            JSONArray array = new JSONArray(json);
            int length = array.length();
            int index = 0;
            // Indices run from 0 up to length, excluding length, so an empty array "[]" yields no
            // objects and an empty list is returned.
            IntRange range = RangesKt.until(0, length);
            ArrayList objects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
            Iterator iterator = range.iterator();
            while (iterator.hasNext()) {
                // getJSONObject throws for an element such as a number or string, and the catch
                // below then drops every entry read so far.
                objects.add(array.getJSONObject(((IntProgressionIterator) iterator).nextInt()));
            }
            ArrayList entries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(objects, 10));
            int size = objects.size();
            while (index < size) {
                Object item = objects.get(index);
                index++;
                JSONObject object = (JSONObject) item;
                String url = object.optString("url");
                String title = object.optString("title");
                entries.add(new ServerEntry(url, title));
            }
            return entries;
        } catch (Exception e) {
            // The list returned on failure is Kotlin's empty list, which is read-only, so callers
            // must not add to it.
            return CollectionsKt.emptyList();
        }
    }

    /** The saved server's address (LiveService's name for getServer). */
    public String baseUrl() {
        return getServer();
    }

    /**
     * Returns "" when no server is stored, never null, so getBaseUrl and getNotificationKey can
     * concatenate the result directly.
     */
    public String getServer() {
        String server = ((SharedPreferences) this.target).getString("server", "");
        return server == null ? "" : server;
    }

    /**
     * Overwrites "servers" with only the entries CollectionsKt.take returns for a limit of 6.
     * apply() writes asynchronously. A JSONException from put is rethrown unchecked.
     */
    public void saveServers(List servers) {
        try {
            JSONArray array = new JSONArray();
            // take keeps the first six entries in list order: a list of eight saves entries 0 to
            // 5. An element that is not a ServerEntry throws ClassCastException here, which the
            // catch also rethrows.
            for (ServerEntry serverEntry : (List<ServerEntry>) CollectionsKt.take(servers, 6)) {
                JSONObject entry = new JSONObject().put("url", serverEntry.url);
                array.put(entry.put("title", serverEntry.title));
            }
            ((SharedPreferences) this.target).edit().putString("servers", array.toString()).apply();
        } catch (Throwable e) {
            // sneakyThrow rethrows the original throwable unwrapped; it never returns, and the
            // throw keyword only tells the compiler that the method ends here.
            throw sneakyThrow(e);
        }
    }

    /**
     * target must be the MainActivity. One TypedValue is reused for every lookup, so each
     * resolveAttribute overwrites the last result, and applyPostSplashTheme reads only what its
     * own lookup writes.
     */
    public void applySplashTheme() {
        TypedValue value = new TypedValue();
        Resources.Theme theme = ((MainActivity) this.target).getTheme();
        theme.resolveAttribute(R.attr.windowSplashScreenBackground, value, true);
        if (theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, value, true)) {
            theme.getDrawable(value.resourceId);
        }
        theme.resolveAttribute(R.attr.splashScreenIconSize, value, true);
        applyPostSplashTheme(theme, value);
    }

    /**
     * Switches the activity to its postSplashScreenTheme; when the attribute is missing, the theme
     * is left as it is.
     */
    public void applyPostSplashTheme(Resources.Theme theme, TypedValue value) {
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, value, true)) {
            int resourceId = value.resourceId;
            // A resourceId of 0 means the attribute holds no resource reference, and setTheme is
            // skipped.
            if (resourceId != 0) {
                ((MainActivity) this.target).setTheme(resourceId);
            }
        }
    }

    /**
     * shownNotices holds comma-separated ids, oldest first, at most 200. The lock on
     * AppPrefs.class is shared with isNoticeShown, so two instances can't interleave the read and
     * the rewrite, and commit() writes synchronously before the lock is released.
     */
    public void markNoticeShown(long id) {
        synchronized (AppPrefs.class) {
            String stored = ((SharedPreferences) this.target).getString("shownNotices", "");
            Iterable parts = StringsKt.split(stored == null ? "" : stored, new char[]{','}, false, 0);
            ArrayList kept = new ArrayList<>();
            for (Object part : parts) {
                String s = (String) part;
                // Blank pieces and the id itself are dropped, so a repeated id moves to the end
                // and is never stored twice: marking 7 on "5,7,,9" gives "5,9,7".
                if (!StringsKt.isBlank(s) && !s.equals(String.valueOf(id))) {
                    kept.add(part);
                }
            }
            SharedPreferences.Editor editor = ((SharedPreferences) this.target).edit();
            int size = kept.size();
            // only the latest 199 ids are kept before the new one is appended
            Collection recent;
            if (199 >= size) {
                recent = CollectionsKt.toList(kept);
            } else {
                ArrayList tail = new ArrayList<>(199);
                // With 250 kept ids, i runs from 51 to 249, keeping the newest 199; the appended
                // id brings the total to 200.
                for (int i = size - 199; i < size; i++) {
                    tail.add(kept.get(i));
                }
                recent = tail;
            }
            String current = String.valueOf(id);
            ArrayList updated = new ArrayList<>(recent.size() + 1);
            updated.addAll(recent);
            updated.add(current);
            // A limit of -1 means no truncation, so the "..." marker never appears in the stored
            // string.
            editor.putString("shownNotices", CollectionsKt.joinToString(updated, ",", "", "", -1, "...", null)).commit();
        }
    }

    /**
     * Matches whole tokens only: id 7 is not found in "17,70". An empty store splits into one
     * empty string, which never equals an id.
     */
    public boolean isNoticeShown(long id) {
        boolean contains;
        synchronized (AppPrefs.class) {
            String stored = ((SharedPreferences) this.target).getString("shownNotices", "");
            contains = StringsKt.split(stored == null ? "" : stored, new char[]{','}, false, 0).contains(String.valueOf(id));
        }
        return contains;
    }

    /** The notice feed's name for markNoticeShown. */
    public void addShownNotice(long id) {
        markNoticeShown(id);
    }

    /** The saved server without a trailing slash, "" when none is saved. */
    public String getBaseUrl() {
        return StringsKt.trimEnd(getServer(), new char[]{'/'});
    }

    /** Prefix that URLs on the app's own server start with. */
    public String getAppHost() {
        // With no server saved, the prefix is just "/".
        return getBaseUrl() + "/";
    }

    /**
     * target must be a FragmentActivity; fragment transactions already committed run now, before
     * this call returns.
     */
    public void executePendingTransactions() {
        ((FragmentActivity) this.target).getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * target must be the WebView settings boundary object; this turns off automatic darkening of
     * page content.
     */
    public void disallowAlgorithmicDarkening() {
        ((WebSettingsBoundaryInterface) this.target).setAlgorithmicDarkeningAllowed(false);
    }

    /**
     * The key embeds getNotificationKey, so each server-and-user pair keeps its own cursor.
     * Changing the server or user switches keys and leaves the old value in place. apply() writes
     * asynchronously.
     */
    public void setNotificationCursor(long cursor) {
        ((SharedPreferences) this.target).edit().putLong("notificationCursor_" + getNotificationKey(), cursor).apply();
    }

    /**
     * Passing null removes the lastUrl key, as SharedPreferences treats a null string as remove.
     */
    public void setLastUrl(String url) {
        ((SharedPreferences) this.target).edit().putString("lastUrl", url).apply();
    }

    /**
     * Uses the same per-server-and-user key scheme as the cursor, so a new server or user starts
     * out uninitialized.
     */
    public void markNotificationInitialized() {
        ((SharedPreferences) this.target).edit().putBoolean("notificationInitialized_" + getNotificationKey(), true).apply();
    }

    /**
     * target must be an androidx CancellationSignal, which receives the cancel.
     */
    @Override
    public void onCancel() {
        ((CancellationSignal) this.target).cancel();
    }

    /**
     * The previous inset callback is removed before a new one is made, so old callbacks don't pile
     * up in the behavior's callback list. The contains check prevents adding a duplicate. The
     * insets are returned unconsumed.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        SheetDialog dialog = (SheetDialog) this.target;
        InsetsCallback previous = dialog.edgeCallback;
        if (previous != null) {
            dialog.behavior.removeBottomSheetCallback(previous);
        }
        (dialog.edgeCallback = new InsetsCallback(dialog.sheetView, insets)).setWindow(dialog.getWindow());
        // addBottomSheetCallback skips a callback that is already in the list
        dialog.behavior.addBottomSheetCallback(dialog.edgeCallback);
        return insets;
    }

    /**
     * Returns 0 when no cursor is stored under the current server-and-user key.
     */
    public long getNotificationCursor() {
        return ((SharedPreferences) this.target).getLong("notificationCursor_" + getNotificationKey(), 0L);
    }

    /**
     * No virtual-view actions are handled; createNodeInfo and findFocus below likewise return
     * null.
     */
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    /**
     * Closing a submenu also closes its whole menu tree from the root. The presenter's own
     * callback, if set, is then told about the menu that closed.
     */
    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        if (menu instanceof SubMenuBuilder) {
            ((MenuBuilder) ((SubMenuBuilder) menu).getParentMenu()).getRootMenu().close(false);
        }
        MenuPresenter.Callback callback = ((ActionPresenter) this.target).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    public String getNotificationKey() {
        String server = getServer();
        String user = ((SharedPreferences) this.target).getString("notificationUser", "");
        return server + "|" + (user != null ? user : "");
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        // Returns false for the presenter's root menu; any other menu is forwarded to the
        // callback, which decides.
        ActionPresenter presenter = (ActionPresenter) this.target;
        if (subMenu == presenter.menu) {
            return false;
        }
        // fails early if the opened menu is not a submenu with an item
        ((SubMenuBuilder) subMenu).getItem().getClass();
        MenuPresenter.Callback callback = presenter.callback;
        if (callback != null) {
            return callback.onOpenSubMenu(subMenu);
        }
        return false;
    }

    /**
     * A view that already has a parent throws. Otherwise it becomes the dialog's content only
     * when owner is non-null, showsDialog is set and the dialog exists.
     */
    @Override
    public void onChanged(Object value) {
        LifecycleOwner owner = (LifecycleOwner) value;
        DialogFragment fragment = (DialogFragment) this.target;
        // requireView throws IllegalStateException if the fragment has no view yet.
        if (owner != null && fragment.getShowsDialog()) {
            View view = fragment.requireView();
            if (view.getParent() != null) {
                throw new IllegalStateException("DialogFragment can not be attached to a container view");
            }
            if (fragment.getDialog() != null) {
                if (Log.isLoggable("FragmentManager", Log.DEBUG)) {
                    // The log line prints this wrapper object, not the fragment.
                    Log.d("FragmentManager", "DialogFragment " + this + " setting the content view on " + fragment.getDialog());
                }
                fragment.getDialog().setContentView(view);
                return;
            }
        }
    }

    /**
     * false until markNotificationInitialized has run for the current server-and-user key.
     */
    public boolean isNotificationInitialized() {
        return ((SharedPreferences) this.target).getBoolean("notificationInitialized_" + getNotificationKey(), false);
    }

    public AccessibilityNodeInfoCompat createNodeInfo(int virtualViewId) {
        return null;
    }

    public AccessibilityNodeInfoCompat findFocus(int focus) {
        return null;
    }

    /**
     * The ContentInfo getters here need the kind 22 target.
     */
    @Override
    public ClipData getClip() {
        return ((ContentInfo) this.target).getClip();
    }

    /**
     * The built ContentInfo is wrapped in a new kind 22 instance, so getClip, getFlags, getSource
     * and getWrapped work on the result.
     */
    @Override
    public ContentInfoWrapper build() {
        return new ContentInfoWrapper(new AppPrefs(((ContentInfo.Builder) this.target).build()));
    }

    /**
     * Nothing is moved unless behavior.canSwipeDismissView(view) allows it. The view is shifted a
     * full width off screen and made transparent, and true reports that the action ran.
     */
    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        SwipeDismiss behavior = (SwipeDismiss) this.target;
        boolean canDismiss = behavior.canSwipeDismissView(view);
        int rtl = 0;
        if (canDismiss) {
            if (view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                rtl = 1;
            }
            // In left-to-right layout, END_TO_START moves the view by -width and START_TO_END by
            // +width. Right-to-left layout flips START_TO_END to -width. Any other direction value
            // moves it by +width.
            int direction = behavior.direction;
            // move the view out on the side matching the swipe direction, mirrored for RTL
            view.offsetLeftAndRight(direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && rtl != 0 || direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && rtl == 0 ? -view.getWidth() : view.getWidth());
            view.setAlpha(0.0F);
            return true;
        }
        return false;
    }

    /**
     * Raw objects from the factory are wrapped through
     * BoundaryInterfaceReflectionUtil.castToSuppLibClass into the requested boundary interface.
     * getStatics and getWebkitToCompatConverter do the same.
     */
    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView view) {
        return (WebViewProviderBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).createWebView(view));
    }

    /**
     * Returns false when no listener is set or the host leaves the item unhandled. A listener that
     * is not ToolbarCallbacks throws ClassCastException.
     */
    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        ActionMenuView.OnMenuItemClickListener listener = ((ToolbarMenuView) this.target).itemClickListener;
        if (listener != null) {
            // the host's menu providers are asked in order until one handles the item
            if (((ToolbarCallbacks) listener).host.onMenuItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getWebViewFeatures() {
        // The feature name array is returned as the factory gives it, without conversion.
        return ((WebViewProviderFactoryBoundaryInterface) this.target).getSupportedFeatures();
    }

    /**
     * Position and scroll events are ignored; onStateChanged and onScrolled below are also empty.
     */
    @Override
    public void onSelected(int position) {
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return (WebkitToCompatConverterBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebkitToCompatConverterBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).getWebkitToCompatConverter());
    }

    /**
     * The service worker, tracing, proxy, drop-data and profile-store getters below use the same
     * cast-and-wrap pattern.
     */
    @Override
    public ServiceWorkerControllerBoundaryInterface getServiceWorkerController() {
        return (ServiceWorkerControllerBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(ServiceWorkerControllerBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).getServiceWorkerController());
    }

    @Override
    public TracingControllerBoundaryInterface getTracingController() {
        return (TracingControllerBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(TracingControllerBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).getTracingController());
    }

    @Override
    public ProxyControllerBoundaryInterface getProxyController() {
        return (ProxyControllerBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(ProxyControllerBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).getProxyController());
    }

    @Override
    public DropDataContentProviderBoundaryInterface getDropDataProvider() {
        return (DropDataContentProviderBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(DropDataContentProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).getDropDataProvider());
    }

    @Override
    public ProfileStoreBoundaryInterface getProfileStore() {
        return (ProfileStoreBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(ProfileStoreBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).getProfileStore());
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) this.target).getFlags();
    }

    public void onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Only the compressed-profile diagnostic is logged; every other diagnostic code is ignored.
     */
    @Override
    public void onDiagnosticReceived(int code, Object data) {
        if (code == ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED) {
            onProfileCompressed();
        }
    }

    /**
     * Mode changes are forwarded to the toolbar's menu callback when one is set, and dropped
     * otherwise.
     */
    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        MenuBuilder.Callback callbacks = ((ToolbarMenuView) this.target).menuCallback;
        if (callbacks != null) {
            callbacks.onMenuModeChange(menu);
        }
    }

    /**
     * Schedules a delayed action for the hovered item. If the popups show menus [A, B], hovering
     * in A hands B to the runnable, hovering in B hands null, and a menu not showing schedules
     * nothing.
     */
    @Override
    public void onItemHoverEnter(MenuBuilder menu, MenuItem item) {
        CascadingPopup popup = (CascadingPopup) this.target;
        Handler handler = popup.handler;
        // A null token removes every pending callback, so only the newest hover can fire.
        handler.removeCallbacksAndMessages(null);
        ArrayList showing = popup.showingMenus;
        int size = showing.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            }
            if (menu == ((PopupInfo) showing.get(index)).menu) {
                break;
            }
            index++;
        }
        if (index == -1) {
            return;
        }
        index++;
        PopupInfo next = index < showing.size() ? (PopupInfo) showing.get(index) : null;
        // The menu is the token, which lets onItemHoverExit cancel this runnable alone after the
        // 200 ms delay starts.
        handler.postAtTime(new HoverRunnable(this, next, item, menu), menu, SystemClock.uptimeMillis() + 200L);
    }

    @Override
    public ContentInfo getWrapped() {
        return (ContentInfo) this.target;
    }

    /**
     * Cancels only the runnables posted with this menu as token, leaving those of other menus
     * pending.
     */
    @Override
    public void onItemHoverExit(MenuBuilder menu, MenuItem item) {
        ((CascadingPopup) this.target).handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public void onResultReceived(int code, Object data) {
        String message;
        switch (code) {
            case ProfileInstaller.RESULT_INSTALL_SUCCESS:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case ProfileInstaller.RESULT_ALREADY_INSTALLED:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case ProfileInstaller.RESULT_NOT_WRITABLE:
                message = "RESULT_NOT_WRITABLE";
                break;
            case ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case ProfileInstaller.RESULT_IO_EXCEPTION:
                message = "RESULT_IO_EXCEPTION";
                break;
            case ProfileInstaller.RESULT_PARSE_EXCEPTION:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                message = "";
                break;
        }
        // Unknown codes log an empty message. The three failure codes log at error level with data
        // cast to Throwable, so data must be a Throwable or null for them. The code is then set as
        // the receiver's result.
        if (code != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND && code != ProfileInstaller.RESULT_IO_EXCEPTION && code != ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            Log.d("ProfileInstaller", message);
        } else {
            Log.e("ProfileInstaller", message, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    @Override
    public void onStateChanged(int state) {
    }

    /**
     * Builder role (kind 21): setLinkUri, setExtras and setFlags forward to AudioRouteHelper with
     * the ContentInfo.Builder target.
     */
    @Override
    public void setLinkUri(Uri uri) {
        AudioRouteHelper.setLinkUri((ContentInfo.Builder) this.target, uri);
    }

    @Override
    public int getSource() {
        return ((ContentInfo) this.target).getSource();
    }

    @Override
    public void onScrolled(int position, float offset) {
    }

    @Override
    public void setExtras(Bundle bundle) {
        AudioRouteHelper.setExtras((ContentInfo.Builder) this.target, bundle);
    }

    @Override
    public void setFlags(int flags) {
        AudioRouteHelper.setFlags((ContentInfo.Builder) this.target, flags);
    }

    /**
     * Only kind 22 gets the ContentInfoCompat{...} form; every other kind uses Object's default.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 22:
                return "ContentInfoCompat{" + ((ContentInfo) this.target) + "}";
            default:
                return super.toString();
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked throwable passes without a
     * throws clause. The return type lets callers write "throw sneakyThrow(e)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
