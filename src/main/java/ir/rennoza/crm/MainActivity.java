package ir.rennoza.crm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.permissions.PermissionListHelper;
import app.ui.ActivityCallbacks;
import app.ui.AppChromeClient;
import app.ui.AppPrefs;
import app.ui.BaseActivity;
import app.ui.BackScriptCallback;
import app.ui.DeviceTokenStore;
import app.ui.DownloadHandler;
import app.ui.MainWebViewClient;
import app.ui.MessengerRouter;
import app.ui.ModuleItem;
import app.ui.NavClickListener;
import app.ui.NotifPrefCallback;
import app.ui.CallState;
import app.ui.PageInfo;
import app.ui.PermissionSettingsListener;
import app.ui.ScreenTask;
import app.ui.SessionManager;
import app.ui.TeaserOverlay;
import app.ui.ThemeColors;
import app.ui.UpdateNotifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import org.json.JSONObject;

/**
 * The main screen: a WebView on the saved server with the JavaScript bridge, the bottom bar and the menu sheet.
 */
public class MainActivity extends BaseActivity {
    public AppPrefs prefs;
    public WebView web;
    /** The bridge exposed to pages as window.ArenApp; built on first use (ScreenTask kind 0). */
    public final Lazy bridge = LazyKt.lazy(new ScreenTask(this, 0));
    /** Host and origin (scheme://host[:port]) of the saved server. */
    public String appHost;
    public String appOrigin;

    public RefreshLayout refresh;
    public LinearProgressIndicator progress;
    public View offline;
    public View statusSpacer;
    public View navSpacer;
    public LinearLayout navBar;
    public View lockView;
    public TeaserOverlay splash;

    public boolean offlineShown;
    /** True while the last URL (not the home page) is being restored; a failure there falls back to home. */
    public boolean onSubPage;
    public String pendingUrl;
    /** Pull-to-refresh allowed by the page (setRefreshable, written on the bridge thread). */
    public volatile boolean refreshAllowed = true;
    public boolean navHidden;
    public long lastBackPressTime;
    public boolean ignoreLockOnResume;
    public boolean voipCallActive;
    public boolean voipLocked;
    public boolean locked;

    public ThemeColors theme = new ThemeColors(-13344897);
    public PageInfo uiState = new PageInfo();
    public PermissionListHelper permissionsSheet;

    public ValueCallback<Uri[]> filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
    public Uri cameraUri;
    public PermissionRequest pendingPermission;
    public Pair<String, GeolocationPermissions.Callback> pendingGeolocation;
    /** Ids of the downloads this screen handed to DownloadManager. */
    public final Set<Long> downloadIds = new LinkedHashSet<>();

    public final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityCallbacks(this, 0));
    public final ActivityResultLauncher<String> mediaPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityCallbacks(this, 1));
    public final ActivityResultLauncher<String[]> capturePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new ActivityCallbacks(this, 2));
    public final ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new ActivityCallbacks(this, 3));
    public final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new ActivityCallbacks(this, 5));
    public final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> { });

    // ---- print and location for the page ----

    /** Reads the size of the page's CSS @page rule, e.g. "A4 landscape"; empty when there is none. */
    public final String pageSizeScript = "(function(){try{for(var i=0;i<document.styleSheets.length;i++){var r;try{r=document.styleSheets[i].cssRules;}catch(e){continue;}"
            + "for(var j=0;j<r.length;j++){if(r[j].type===6&&r[j].style&&r[j].style.size)return String(r[j].style.size);}}}catch(e){}return '';})()";

    /** The page's location request (request id, high accuracy) waiting for the permission answer. */
    public Pair<String, Boolean> pendingGeoRequest;

    public final ActivityResultLauncher<String[]> geoPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new ActivityCallbacks(this, 4));

    /** Turns the page-size script's answer (a JSON string such as "\"A5 landscape\"") into print attributes; A4 portrait otherwise. */
    public static android.print.PrintAttributes printAttributesFor(String value) {
        String size = value == null ? "" : value.replace("\"", "").toLowerCase(Locale.ROOT);
        android.print.PrintAttributes.MediaSize media = size.contains("a3") ? android.print.PrintAttributes.MediaSize.ISO_A3
                : size.contains("a5") ? android.print.PrintAttributes.MediaSize.ISO_A5
                : size.contains("letter") ? android.print.PrintAttributes.MediaSize.NA_LETTER
                : size.contains("legal") ? android.print.PrintAttributes.MediaSize.NA_LEGAL
                : android.print.PrintAttributes.MediaSize.ISO_A4;
        if (size.contains("landscape")) {
            media = media.asLandscape();
        }
        return new android.print.PrintAttributes.Builder().setMediaSize(media).build();
    }

    /** Answers the page's navigator.geolocation request through window.__arenGeo; asks for the permission first when needed. */
    public final void requestLocation(String id, boolean highAccuracy) {
        boolean fine = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.pendingGeoRequest = new Pair<>(id, highAccuracy);
            this.geoPermissionLauncher.launch(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION});
            return;
        }
        android.location.LocationManager manager = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        // The newest last known location of any enabled provider is the fallback.
        android.location.Location fallback = null;
        for (String provider : manager.getProviders(true)) {
            android.location.Location last = manager.getLastKnownLocation(provider);
            if (last != null && (fallback == null || last.getTime() > fallback.getTime())) {
                fallback = last;
            }
        }
        app.ui.LocationResultHandler handler = new app.ui.LocationResultHandler(new kotlin.jvm.internal.Ref.BooleanRef(), fallback, this, id);
        boolean gps = fine && manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        String provider = gps && (highAccuracy || !network) ? android.location.LocationManager.GPS_PROVIDER
                : network ? android.location.LocationManager.NETWORK_PROVIDER : null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || provider == null) {
            handler.invoke(null);
            return;
        }
        manager.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(this), new app.ui.LocationConsumer(handler));
    }

    /** Calls the page's window.__arenGeo with the location, or with the error text when there is none. */
    public final void deliverGeoResult(String id, android.location.Location location, String error) {
        String script = location != null
                ? "window.__arenGeo&&window.__arenGeo(" + JSONObject.quote(id) + ",true," + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy() + ",null)"
                : "window.__arenGeo&&window.__arenGeo(" + JSONObject.quote(id) + ",false,0,0,0," + JSONObject.quote(error) + ")";
        this.web.evaluateJavascript(script, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppPrefs' splash role (target: this activity): the splash attributes, then the post-splash theme.
        new AppPrefs(23, this).applySplashTheme();
        super.onCreate(savedInstanceState);
        this.prefs = new AppPrefs(this);
        String server = this.prefs.getServer();
        // No saved server yet: the setup screen asks for one.
        if (server.length() == 0) {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }
        this.appOrigin = normalizeUrl(server);
        this.appHost = Uri.parse(server).getHost();
        CallState.activityRef = new WeakReference<>(this);
        buildLayout();
        setupWebView();
        getOnBackPressedDispatcher().addCallback(new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
        handleIntent(getIntent());
        if (this.web.getUrl() == null) {
            loadStart();
        }
        SessionManager.checkForUpdates(this, false, true);
        if (biometricEnabled()) {
            showBiometricLock();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (this.web != null) {
            handleIntent(intent);
        }
    }

    // Extras other screens and notifications open this screen with.
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getStringExtra("voipCall") != null) {
            // Back from the call screen: the page is in a call, the lock waits for its end.
            this.voipCallActive = true;
        }
        if (intent.getBooleanExtra("liveCall", false)) {
            // Opened from the ringing live call: its insistent ring ends.
            UpdateNotifier.dismissCall(this, false);
        }
        String openUrl = intent.getStringExtra("openUrl");
        if (openUrl != null) {
            loadPath(openUrl);
        }
        if (intent.getBooleanExtra("update", false)) {
            SessionManager.checkForUpdates(this, true, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the unknown-sources screen: the update offer kept there is shown again.
        app.ui.UpdateInfo pending = SessionManager.pendingUpdate;
        if (pending != null) {
            SessionManager.pendingUpdate = null;
            new app.ui.UpdateResultTask(this, getPrefs(), pending, true).run();
        }
        // A call rang without its full-screen screen: the setting that allows it is offered once.
        SharedPreferences sp = (SharedPreferences) this.prefs.target;
        if (sp.getBoolean("fsiNeeded", false)) {
            sp.edit().remove("fsiNeeded").apply();
            new MaterialAlertDialogBuilder(this)
                    .setTitle("نمایش تماس روی صفحه‌ی قفل")
                    .setMessage("برای اینکه صفحه‌ی تماس ورودی فوراً و تمام‌صفحه باز شود، این اجازه را در تنظیمات گوشی بدهید.")
                    .setPositiveButton("رفتن به تنظیمات", new PermissionSettingsListener(0, this))
                    .setNegativeButton("انصراف", null)
                    .show();
        }
        // Back from a settings screen: the open permissions sheet shows the states as they are now.
        if (this.permissionsSheet != null && ((BottomSheetDialog) this.permissionsSheet.dispatcher).isShowing()) {
            this.permissionsSheet.renderPermissionList();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the app asks for the fingerprint again, except after the app's own trips.
        if (!this.ignoreLockOnResume && biometricEnabled()) {
            // Posted: the prompt starts only once the activity is started again, and after a new intent (a call) is read.
            this.web.post(this::showBiometricLock);
        }
        this.ignoreLockOnResume = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The page the user was on is opened again on the next start.
        if (this.web != null && this.prefs != null) {
            String url = this.web.getUrl();
            if (url != null && this.appHost != null && this.appHost.equals(Uri.parse(url).getHost())) {
                this.prefs.setLastUrl(url);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (CallState.activityRef != null && CallState.activityRef.get() == this) {
            CallState.activityRef = null;
        }
        super.onDestroy();
    }

    public AppPrefs getPrefs() {
        return this.prefs;
    }

    private boolean biometricEnabled() {
        return ((SharedPreferences) this.prefs.target).getBoolean("biometric", false);
    }

    private int dp(int value) {
        return views.ViewFactory.dp(this, value);
    }

    // Status spacer, progress, the pull-to-refresh WebView, the bottom bar and nav spacer; the offline view,
    // the lock and the teaser overlay on top.
    private void buildLayout() {
        FrameLayout root = new FrameLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        this.statusSpacer = new View(this);
        column.addView(this.statusSpacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        this.progress = new LinearProgressIndicator(this);
        this.progress.setMax(100);
        this.progress.setVisibility(View.GONE);
        column.addView(this.progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.refresh = new RefreshLayout(this);
        this.web = new WebView(this);
        this.refresh.addView(this.web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        column.addView(this.refresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        this.navBar = new LinearLayout(this);
        this.navBar.setOrientation(LinearLayout.HORIZONTAL);
        this.navBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        this.navBar.setBackgroundColor(Color.WHITE);
        this.navBar.setVisibility(View.GONE);
        column.addView(this.navBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
        this.navSpacer = new View(this);
        column.addView(this.navSpacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout offlineBox = new LinearLayout(this);
        offlineBox.setOrientation(LinearLayout.VERTICAL);
        offlineBox.setGravity(Gravity.CENTER);
        offlineBox.setBackgroundColor(Color.WHITE);
        offlineBox.setClickable(true);
        offlineBox.setPadding(dp(24), 0, dp(24), 0);
        offlineBox.addView(getLayoutInflater().inflate(R.layout.offline, offlineBox, false));
        Button retry = new Button(this);
        retry.setText("تلاش دوباره");
        retry.setOnClickListener(new NavClickListener(this, 0));
        offlineBox.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button change = new Button(this);
        change.setText("تغییر سامانه");
        change.setOnClickListener(new NavClickListener(this, 1));
        offlineBox.addView(change, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        offlineBox.setVisibility(View.GONE);
        this.offline = offlineBox;
        root.addView(offlineBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout lock = new LinearLayout(this);
        lock.setOrientation(LinearLayout.VERTICAL);
        lock.setGravity(Gravity.CENTER);
        lock.setBackgroundColor(Color.WHITE);
        lock.setClickable(true);
        TextView lockText = new TextView(this);
        lockText.setText("برنامه قفل است");
        lockText.setGravity(Gravity.CENTER);
        lock.addView(lockText);
        Button unlock = new Button(this);
        unlock.setText("باز کردن قفل");
        unlock.setOnClickListener(new NavClickListener(this, 2));
        lock.addView(unlock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lock.setVisibility(View.GONE);
        this.lockView = lock;
        root.addView(lock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // Edge to edge: the spacers take the bars' and the keyboard's insets.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, new ActivityCallbacks(this, 0));
        this.splash = new TeaserOverlay(this, root);
        this.splash.show();
    }

    private void setupWebView() {
        WebView webView = this.web;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.addJavascriptInterface(this.bridge.getValue(), "ArenApp");
        webView.setWebViewClient(new MainWebViewClient(this, false));
        webView.setWebChromeClient(new AppChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        this.refresh.setOnRefreshListener(() -> {
            this.web.reload();
        });
    }

    /** The last page kept for this server, else the server's home page. */
    public void loadStart() {
        String server = this.prefs.getServer();
        String last = ((SharedPreferences) this.prefs.target).getString("lastUrl", "");
        if (last != null && last.length() > 0 && this.appHost != null && this.appHost.equals(Uri.parse(last).getHost())) {
            this.onSubPage = true;
            this.web.loadUrl(last);
        } else {
            this.onSubPage = false;
            this.web.loadUrl(server + "/");
        }
    }

    /** Opens a path of the saved server; a full URL is opened as it is. */
    public void loadPath(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            this.web.loadUrl(path);
            return;
        }
        this.web.loadUrl(this.prefs.getServer() + (path.startsWith("/") ? path : "/" + path));
    }

    /** The offline view's retry and the menu's refresh: loads the page that failed or the current one again, else the home page. */
    public void retryConnection() {
        this.offlineShown = false;
        this.offline.setVisibility(View.GONE);
        String url = this.pendingUrl == null ? this.web.getUrl() : this.pendingUrl;
        this.pendingUrl = null;
        if (url == null || url.length() == 0 || url.equals("about:blank")) {
            url = this.prefs.getServer() + "/";
        }
        this.refresh.setRefreshing(false);
        this.web.loadUrl(url);
    }

    /** Back: the page's own back (window.__arenBack) first, then web history, then press twice to leave. */
    public void goBack() {
        if (this.web == null) {
            finish();
            return;
        }
        this.web.evaluateJavascript("(function(){try{return window.__arenBack?window.__arenBack():'none';}catch(e){return 'none';}})()", new BackScriptCallback(this));
    }

    /** scheme://host[:port] of a URL, lower-cased; empty when it has no host. */
    public static String normalizeUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || uri.getScheme() == null) {
            return "";
        }
        String origin = uri.getScheme().toLowerCase(Locale.ROOT) + "://" + host.toLowerCase(Locale.ROOT);
        return uri.getPort() != -1 ? origin + ":" + uri.getPort() : origin;
    }

    /** The server's resume link (/MobileApp/Resume on the app's own host): the session is resumed with the device token. */
    public boolean isResumeUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return this.appHost != null && this.appHost.equalsIgnoreCase(uri.getHost()) && path != null && path.equalsIgnoreCase("/MobileApp/Resume");
    }

    /**
     * Links of the page: own-host http(s) links stay in the WebView (false); messenger and other web links leave
     * through MessengerRouter or a browser, tel:, mailto: and other schemes through an intent (true).
     */
    public static boolean handleExternalUrl(MainActivity activity, Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("about") || scheme.equals("blob") || scheme.equals("data") || scheme.equals("javascript")) {
            return false;
        }
        if ((scheme.equals("http") || scheme.equals("https")) && activity.appHost != null && activity.appHost.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        if ((scheme.equals("http") || scheme.equals("https")) && MessengerRouter.openLink(activity, uri.toString(), "", "")) {
            return true;
        }
        Intent intent;
        if (scheme.equals("intent")) {
            try {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } catch (Exception e) {
                return true;
            }
        } else if (scheme.equals("tel")) {
            intent = new Intent(Intent.ACTION_DIAL, uri);
        } else if (scheme.equals("mailto")) {
            intent = new Intent(Intent.ACTION_SENDTO, uri);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            activity.ignoreLockOnResume = true;
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            android.widget.Toast.makeText(activity, "برنامه‌ای برای باز کردن این پیوند نیست", android.widget.Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /** Runs one of the page's actions (window.__arenAct); the answer goes to NotifPrefCallback. */
    public void openScreen(String key) {
        this.web.evaluateJavascript("window.__arenAct?window.__arenAct(" + JSONObject.quote(key) + "):'none'", new NotifPrefCallback(key, this));
    }

    public void runPageAction(String key) {
        openScreen(key);
    }

    /** The chooser for the page's file input, with a camera capture offered beside it. */
    public void openFileChooser(WebChromeClient.FileChooserParams params) {
        Intent content;
        try {
            content = params.createIntent();
        } catch (Exception e) {
            content = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        }
        if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooser = Intent.createChooser(content, "انتخاب فایل");
        this.cameraUri = null;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                java.io.File dir = new java.io.File(getCacheDir(), "camera");
                dir.mkdirs();
                java.io.File photo = new java.io.File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
                this.cameraUri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".files", photo);
                Intent capture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, this.cameraUri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
            } catch (Exception e) {
                this.cameraUri = null;
            }
        }
        this.ignoreLockOnResume = true;
        try {
            this.fileChooserLauncher.launch(chooser);
        } catch (Exception e) {
            ValueCallback<Uri[]> callback = this.filePathCallback;
            this.filePathCallback = null;
            if (callback != null) {
                callback.onReceiveValue(null);
            }
        }
    }

    /** Asks for the notification permission (API 33+): once on its own, or whenever the user turns notifications on. */
    public void requestNotificationPermission(boolean userAsked) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences sp = (SharedPreferences) this.prefs.target;
        if (!userAsked && sp.getBoolean("notifAsked", false)) {
            return;
        }
        sp.edit().putBoolean("notifAsked", true).apply();
        this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
    }

    /** Pinned module paths of this server, newest first, at most two. */
    public List<String> getPinnedPaths() {
        String saved = ((SharedPreferences) this.prefs.target).getString("pinned_" + this.prefs.getServer().hashCode(), "");
        ArrayList<String> paths = new ArrayList<>();
        if (saved != null) {
            for (String part : saved.split("\n")) {
                if (part.trim().length() > 0 && paths.size() < 2) {
                    paths.add(part);
                }
            }
        }
        return paths;
    }

    /** The bottom bar: home, the pinned modules, notifications with the unread count, and the menu. */
    public void buildNavBar() {
        LinearLayout bar = this.navBar;
        bar.removeAllViews();
        bar.addView(navButton("خانه", R.drawable.ic_apps, v -> loadPath("/")));
        for (String path : getPinnedPaths()) {
            String title = path;
            for (Object o : this.uiState.mods) {
                ModuleItem item = (ModuleItem) o;
                if (item.url.equals(path)) {
                    title = item.title;
                    break;
                }
            }
            bar.addView(navButton(title, R.drawable.ic_pin, v -> loadPath(path)));
        }
        int unread = this.uiState.unread;
        String notif = unread > 0 ? "اعلان‌ها (" + unread + ")" : "اعلان‌ها";
        bar.addView(navButton(notif, R.drawable.ic_bell, v -> openScreen("notif")));
        bar.addView(navButton("منو", R.drawable.ic_search, v -> new ScreenTask(this, 2).invoke()));
    }

    private TextView navButton(String text, int icon, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(11.0f);
        button.setMaxLines(1);
        button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        button.setOnClickListener(listener);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        return button;
    }

    /** The bar shows on the app's shell pages while the keyboard is closed. */
    public void updateNavDockVisibility() {
        if (this.navBar == null) {
            return;
        }
        this.navBar.setVisibility(this.uiState.shell && !this.navHidden ? View.VISIBLE : View.GONE);
    }

    /** A page with the softphone keeps the live service running for incoming calls when a device token is stored. */
    public void updateSoftphoneService(PageInfo pageInfo) {
        if (pageInfo.shell && pageInfo.has.contains("phone") && !LiveService.running
                && DeviceTokenStore.instance.loadToken(this) != null) {
            UpdateNotifier.startLiveService(this, false);
        }
    }

    /** Passes a call-screen action (answer, hangup, mute, reject) to the page's softphone. */
    public void dispatchCallEvent(String event) {
        if (this.web == null) {
            return;
        }
        this.web.evaluateJavascript("window.dispatchEvent(new CustomEvent('aren-call',{detail:" + JSONObject.quote(event) + "}))", null);
    }

    public void performHaptic() {
        getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /** Covers the screen until the user is recognised; during a call the lock waits for the call to end. */
    public void showBiometricLock() {
        if (this.voipCallActive) {
            this.voipLocked = true;
            return;
        }
        this.locked = true;
        this.lockView.setVisibility(View.VISIBLE);
        authenticateBiometric();
    }

    public void authenticateBiometric() {
        int authenticators = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL
                : BiometricManager.Authenticators.BIOMETRIC_WEAK;
        BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("ورود به برنامه")
                .setSubtitle("هویت خود را تأیید کنید")
                .setAllowedAuthenticators(authenticators);
        if (authenticators == BiometricManager.Authenticators.BIOMETRIC_WEAK) {
            info.setNegativeButtonText("انصراف");
        }
        try {
            new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    unlock();
                }
            }).authenticate(info.build());
        } catch (Exception e) {
            // No usable sensor or credential: the lock stays with its button.
        }
    }

    public void unlock() {
        this.locked = false;
        this.lockView.setVisibility(View.GONE);
    }

    /** FrameLayout around the WebView with a pull-down-to-refresh gesture the page may switch off (setRefreshable). */
    public final class RefreshLayout extends FrameLayout {
        private boolean refreshing;
        private Runnable listener;
        private float startY;
        private boolean pulling;

        public RefreshLayout(android.content.Context context) {
            super(context);
        }

        public void setOnRefreshListener(Runnable listener) {
            this.listener = listener;
        }

        public boolean isRefreshing() {
            return this.refreshing;
        }

        public void setRefreshing(boolean refreshing) {
            this.refreshing = refreshing;
            if (!refreshing && progress != null && progress.getProgress() >= 100) {
                progress.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                this.startY = event.getY();
                this.pulling = refreshAllowed && !this.refreshing && web != null && web.getScrollY() == 0;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && this.pulling
                    && event.getY() - this.startY > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 8) {
                this.pulling = false;
                setRefreshing(true);
                if (this.listener != null) {
                    this.listener.run();
                }
            }
            return false;
        }
    }

}
