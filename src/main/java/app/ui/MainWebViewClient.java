/*
 * Runs the app's web views in one of two modes, chosen by the constructor. In the main mode it
 * follows each top-level page load. It switches the bridge on or off by host and injects a script
 * that routes print, share, downloads, location, back and pull-to-refresh to the ArenApp object.
 * It shows or hides the offline screen and splash, and sends failed sub pages back to home. Resume
 * URLs become a session resume task, and certificate errors are checked against a stored host set
 * or decided in a dialog. In the other mode the client only catches the first real URL and passes
 * it to the main web view or another app. Both modes share state through MainActivity's public
 * fields.
 */
package app.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.work.TaskRunnable;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.R;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import views.ViewFactory;

import java.util.Objects;
import java.util.Set;

/**
 * Every override first checks kind. A kind other than 0 either defers to the base WebViewClient
 * or, for navigation callbacks, goes to handleNavigation, so the popup-style client never touches
 * the main page's offline or splash state.
 */
public final class MainWebViewClient extends WebViewClient {
    // 0: the main page, 1: forwards the first URL it sees to the main web view
    public final int kind;
    /**
     * The activity owns the main web view, the refresh layout, the offline view, the splash, the
     * bridge and the prefs that these callbacks read and write.
     */
    public final MainActivity activity;
    /**
     * Set once handleNavigation has forwarded a URL. In kind 0 this class only reads it: when
     * true, the bridge script is not injected.
     */
    public boolean handled;

    /**
     * Main-page client with kind 0. Passing handled as true keeps the bridge script out of every
     * page this client loads.
     */
    public MainWebViewClient(final MainActivity mainActivity, final boolean handled) {
        super();
        this.kind = 0;
        this.activity = mainActivity;
        this.handled = handled;
    }

    // Opens the first real URL once, outside the app or in the main web view.
    public void handleNavigation(final WebView webView, final Uri uri) {
        // about:blank is skipped so that the empty document a new web view starts with does not
        // use up the one forward.
        if (this.handled || uri.toString().equals("about:blank")) {
            return;
        }

        // Setting the flag before anything else means a second callback for the same load, such as
        // onPageStarted after shouldOverrideUrlLoading, returns at the guard above.
        this.handled = true;
        final MainActivity mainActivity = this.activity;
        // handleExternalUrl returns true when it has dealt with the URL outside this web view.
        // Only on false is the URL loaded in the activity's main web view, not in the web view
        // that raised the callback.
        if (!MainActivity.handleExternalUrl(mainActivity, uri)) {
            mainActivity.web.loadUrl(uri.toString());
        }
        // Posted to the web view's queue, so the task runs after the current callback has returned
        // rather than inside it.
        webView.post(new TaskRunnable(15, webView));
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        if (this.kind != 0) {
            super.onPageFinished(webView, url);
            return;
        }

        final MainActivity mainActivity = this.activity;

        // The spinner stops on every finish, including about:blank, so a pull-to-refresh that ends
        // on the offline screen does not keep spinning.
        mainActivity.refresh.setRefreshing(false);

        // about:blank is the placeholder loaded in onReceivedError. Returning here keeps the
        // offline view visible and leaves the splash for onFailed to handle.
        if (url.equals("about:blank")) {
            return;
        }

        // While the offline screen is up, onSubPage keeps its value, so the next error still
        // chooses between the offline screen and going home the same way it did before.
        if (!mainActivity.offlineShown) {
            mainActivity.onSubPage = false;
        }

        // The script is for the app's own host only, where the bridge is enabled.
        if (!this.handled && ((WebBridge) mainActivity.bridge.getValue()).enabled) {

            // This is the same script as in onPageStarted. If it already ran in this window,
            // window.__arenApp makes it return at once, so running it again here only matters when
            // the earlier run did not stick. In the top frame it adds __arenBack: close the mobile
            // nav, else send a single Escape, else click a close control in the last overlay. It
            // also installs a touchstart check that reports through setRefreshable whether
            // pull-to-refresh may start, __arenAct to click a toolbar control by key, and info,
            // which sends a JSON page summary to pageInfo, batched 350 ms after theme or
            // notification changes.
            webView.evaluateJavascript("\n(function () {\n  if (window.__arenApp) return; window.__arenApp = 1;\n  var A = window.ArenApp; if (!A) return;\n  var isTop = window.top === window;\n  function mark() { try { document.documentElement.classList.add('aren-app'); } catch (e) {} }\n  mark(); document.addEventListener('DOMContentLoaded', mark); window.addEventListener('pageshow', mark);\n\n  window.print = function () { try { A.print(String(location.href), isTop); } catch (e) {} };\n\n  function readBlob(b, done) { var r = new FileReader(); r.onload = function () { done(String(r.result).split(',')[1] || ''); }; r.readAsDataURL(b); }\n  try {\n    navigator.share = function (d) {\n      return new Promise(function (res, rej) {\n        try {\n          d = d || {};\n          if (d.files && d.files.length) { var f = d.files[0]; readBlob(f, function (b64) { A.shareFile(b64, f.name || 'file', f.type || 'application/octet-stream', d.text || d.title || ''); res(); }); }\n          else { A.share(d.title || '', d.text || '', d.url || ''); res(); }\n        } catch (e) { rej(e); }\n      });\n    };\n    navigator.canShare = function () { return true; };\n  } catch (e) {}\n\n  // http servers on the office network: the browser engine refuses location there, the phone does not\n  if (!window.isSecureContext && navigator.geolocation) {\n    var waiting = {}, seq = 0;\n    window.__arenGeo = function (id, ok, lat, lng, acc, msg) {\n      var w = waiting[id]; if (!w) return; delete waiting[id];\n      if (ok) w.ok({ coords: { latitude: lat, longitude: lng, accuracy: acc, altitude: null, altitudeAccuracy: null, heading: null, speed: null }, timestamp: Date.now() });\n      else if (w.err) w.err({ code: 1, message: msg || 'denied', PERMISSION_DENIED: 1, POSITION_UNAVAILABLE: 2, TIMEOUT: 3 });\n    };\n    var geo = {\n      getCurrentPosition: function (ok, err, opt) { var id = 'g' + (++seq); waiting[id] = { ok: ok, err: err }; A.locate(id, !!(opt && opt.enableHighAccuracy)); },\n      watchPosition: function (ok, err, opt) { geo.getCurrentPosition(ok, err, opt); return ++seq; },\n      clearWatch: function () {}\n    };\n    try { Object.defineProperty(navigator, 'geolocation', { value: geo, configurable: true }); } catch (e) {}\n    try { if (navigator.permissions && navigator.permissions.query) { var q = navigator.permissions.query.bind(navigator.permissions); navigator.permissions.query = function (d) { return d && d.name === 'geolocation' ? Promise.resolve({ state: 'prompt', onchange: null }) : q(d); }; } } catch (e) {}\n  }\n\n  function isLocal(h) { return /^(blob|data):/i.test(h || ''); }\n  function save(href, name) {\n    fetch(href).then(function (r) { return r.blob(); }).then(function (b) {\n      readBlob(b, function (b64) { A.saveFile(b64, name || '', b.type || 'application/octet-stream'); });\n    }).catch(function () {});\n  }\n  var origClick = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function () {\n    if (isLocal(this.getAttribute('href'))) { save(this.href, this.getAttribute('download') || ''); return; }\n    return origClick.apply(this, arguments);\n  };\n  document.addEventListener('click', function (e) {\n    var a = e.target && e.target.closest && e.target.closest('a[href]');\n    if (a && isLocal(a.getAttribute('href'))) { e.preventDefault(); e.stopPropagation(); save(a.href, a.getAttribute('download') || ''); }\n  }, true);\n\n  if (!isTop) return;\n\n  function overlays() {\n    var vw = innerWidth, vh = innerHeight, found = [];\n    var list = Array.prototype.slice.call(document.querySelectorAll('body > *, dialog[open], [role=\"dialog\"]'));\n    for (var i = 0; i < list.length; i++) {\n      var el = list[i];\n      if (el.tagName === 'SCRIPT' || el.tagName === 'STYLE' || el.tagName === 'ASIDE' || el.tagName === 'HEADER') continue;\n      var s = getComputedStyle(el);\n      if (s.display === 'none' || s.visibility === 'hidden' || +s.opacity === 0 || s.pointerEvents === 'none') continue;\n      if (s.position !== 'fixed' && el.tagName !== 'DIALOG') continue;\n      var z = parseInt(s.zIndex, 10); if (el.tagName !== 'DIALOG' && !(z >= 50)) continue;\n      var r = el.getBoundingClientRect();\n      var w = Math.max(0, Math.min(r.right, vw) - Math.max(r.left, 0)), h = Math.max(0, Math.min(r.bottom, vh) - Math.max(r.top, 0));\n      if (w * h > vw * vh * 0.35) found.push(el);\n    }\n    return found;\n  }\n  function closeButton(root) {\n    return root.querySelector('[data-modal-close], [data-close], [data-dismiss], .close, .modal-close, [aria-label*=\"\u0628\u0633\u062a\u0646\"], [title*=\"\u0628\u0633\u062a\u0646\"], [aria-label=\"Close\"]');\n  }\n  window.__arenBack = function () {\n    if (document.body.classList.contains('aren-mobile-nav-open')) {\n      var t = document.querySelector('[data-sidebar-toggle]'); if (t) t.click(); else document.body.classList.remove('aren-mobile-nav-open');\n      return 'closed';\n    }\n    var open = overlays(); if (!open.length) return 'none';\n    var ev = { key: 'Escape', code: 'Escape', keyCode: 27, which: 27, bubbles: true, cancelable: true };\n    // The event bubbles to document once. Dispatching twice could close both a confirmation and its parent dialog.\n    try { (document.activeElement || document.body).dispatchEvent(new KeyboardEvent('keydown', ev)); } catch (e) {}\n    if (overlays().length < open.length) return 'closed';\n    var btn = closeButton(open[open.length - 1]); if (btn) { btn.click(); return 'closed'; }\n    return 'none';\n  };\n\n  document.addEventListener('touchstart', function (e) {\n    var ok = true;\n    for (var el = e.target; el && el !== document.documentElement; el = el.parentElement) {\n      if (el.scrollTop > 0) { ok = false; break; }\n      // 1.5.0: a horizontal strip (menu / tabs / table) under the finger - the swipe is for the strip, not for refresh\n      if (el.scrollWidth > el.clientWidth + 2) { var ox = getComputedStyle(el).overflowX; if (ox === 'auto' || ox === 'scroll') { ok = false; break; } }\n    }\n    if (ok && (document.scrollingElement || document.documentElement).scrollTop > 0) ok = false;\n    if (ok && (document.body.classList.contains('aren-mobile-nav-open') || overlays().length)) ok = false;\n    try { A.setRefreshable(ok); } catch (x) {}\n  }, { passive: true, capture: true });\n\n  var actions = {\n    chat: '[data-chat-open]', forms: '[data-dashboard-forms-open]', phone: '[data-phone-open]', search: '[data-dashboard-spotlight-open]',\n    notif: '.topbar-cluster-notification', menu: '[data-sidebar-toggle]', theme: '.topbar-cluster-theme, [data-dashboard-theme-toggle]',\n    logout: 'form[action*=\"Logout\"] button, form[action*=\"logout\"] button, form[action*=\"Logout\"] [type=\"submit\"]'\n  };\n  window.__arenAct = function (k) {\n    var el = actions[k] && document.querySelector(actions[k]);\n    if (!el) return 'none';\n    el.click(); return 'ok';\n  };\n\n  function text(el) { return el ? el.textContent.replace(/\\s+/g, ' ').trim() : ''; }\n  var timer = 0;\n  function info() {\n    timer = 0;\n    var aside = document.querySelector('aside.sidebar');\n    var mods = [], seen = {};\n    if (aside) {\n      aside.querySelectorAll('a[href]').forEach(function (a) {\n        var href = a.getAttribute('href') || '';\n        if (!href || href.charAt(0) !== '/' || seen[href] || a.classList.contains('aren-profile-brand')) return;\n        seen[href] = 1;\n        var d = a.closest('details');\n        var sum = d ? d.querySelector('summary') : null;\n        var head = '';\n        for (var p = a.previousElementSibling; p; p = p.previousElementSibling) { if (p.classList && p.classList.contains('aren-module-section-title')) { head = text(p); break; } }\n        mods.push({ t: text(a.querySelector('.nav-copy b') || a), u: href, g: sum ? text(sum.querySelector('.nav-copy b') || sum) : '',\n          s: a.getAttribute('data-menu-section') || (sum && sum.getAttribute('data-menu-section')) || '', h: head });\n      });\n    }\n    var nb = document.querySelector('.topbar-cluster-notification b');\n    var img = aside && aside.querySelector('.aren-profile-avatar img');\n    var data = {\n      shell: !!aside && !document.documentElement.classList.contains('aren-embedded-doc'),\n      path: location.pathname, title: document.title,\n      unread: nb && !nb.hidden ? text(nb) : '0',\n      notificationUser: (document.querySelector('script[src*=\"notification-toast\"][data-user-id]') || { getAttribute: function () { return \"\"; } }).getAttribute(\"data-user-id\"),\n      user: text(aside && aside.querySelector('.aren-profile-brand .brand-text-wrap strong')),\n      role: text(aside && aside.querySelector('.aren-brand-role b')),\n      photo: img ? img.src : '',\n      theme: document.documentElement.getAttribute('data-theme') || 'light',\n      has: { chat: !!document.querySelector(actions.chat), forms: !!document.querySelector(actions.forms), phone: !!document.querySelector(actions.phone), search: !!document.querySelector(actions.search), theme: !!document.querySelector(actions.theme), logout: !!document.querySelector(actions.logout), notif: !!document.querySelector(actions.notif) },\n      mods: mods\n    };\n    try { A.pageInfo(JSON.stringify(data)); } catch (e) {}\n  }\n  function later() { if (!timer) timer = setTimeout(info, 350); }\n  window.__arenInfo = info;\n  document.addEventListener('DOMContentLoaded', function () {\n    info();\n    try {\n      new MutationObserver(later).observe(document.documentElement, { attributes: true, attributeFilter: ['data-theme'] });\n      var cluster = document.querySelector('.topbar-cluster-notification');\n      if (cluster && cluster.parentElement) new MutationObserver(later).observe(cluster.parentElement, { subtree: true, childList: true, characterData: true, attributes: true });\n    } catch (e) {}\n  });\n  window.addEventListener('pageshow', later);\n})();\n", null);
        }
        // The offline view is hidden only when no error was recorded since the page started, so a
        // successful finish clears an earlier offline screen.
        if (!mainActivity.offlineShown) {
            mainActivity.offline.setVisibility(View.GONE);
        }

        if (mainActivity.splash != null) {
            // Only the first finished page reaches the splash, because the field is cleared right
            // after. onReceivedError clears it the same way after onFailed.
            mainActivity.splash.onLoaded();
        }
        mainActivity.splash = null;

        // This asks for a fresh page summary on every finish. The && test keeps the call harmless
        // on pages where the script was not injected and __arenInfo does not exist.
        webView.evaluateJavascript("window.__arenInfo&&window.__arenInfo()", null);

        final String path = Uri.parse(url).getPath();
        // The && binds tighter than ||, so the test is a case-insensitive /Dashboard prefix on a
        // non-null path, or a path of exactly "/". For example, "/dashboard/tasks" matches, and so
        // does "/", but "/Reports" does not.
        if (path != null && StringsKt.startsWith(path, "/Dashboard", true) || "/".equals(Uri.parse(url).getPath())) {
            mainActivity.requestNotificationPermission(false);
        }
    }

    @Override
    public final void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
        if (this.kind != 0) {
            // For the forwarding client, the start of any load counts as a navigation. Together
            // with shouldOverrideUrlLoading, this catches URLs that arrive without an override
            // callback.
            this.handleNavigation(webView, Uri.parse(url));
            return;
        }


        // about:blank returns before offlineShown is reset. This is what keeps the offline state
        // that onReceivedError set just before loading the blank page.
        if (url.equals("about:blank")) {
            return;
        }
        final MainActivity mainActivity = this.activity;
        // Each real page start clears the offline flag. onPageFinished then hides the offline view
        // unless another error sets the flag again first.
        mainActivity.offlineShown = false;
        ((WebBridge) mainActivity.bridge.getValue()).enabled = Objects.equals(Uri.parse(url).getHost(), mainActivity.appHost);
        // Objects.equals above compares the page host with appHost without throwing when a URL has
        // no host. The bridge is enabled only when the two are equal.
        final WebBridge bridge = (WebBridge) mainActivity.bridge.getValue();
        // The bridge keeps the normalized URL of the page now loading, set in the same callback
        // that decides enabled and before the script runs.
        bridge.pageOrigin = MainActivity.normalizeUrl(url);
        if (!this.handled && bridge.enabled) {
            // The script is injected as early as possible. Its first steps mark the document with
            // the aren-app class and replace print and navigator.share. Shared files are read as
            // data URLs and only the part after the comma is sent; for example
            // "data:image/png;base64,QUJD" gives "QUJD". On non-secure pages, geolocation requests
            // go to locate with ids g1, g2 and so on, and the answers come back through
            // window.__arenGeo. Clicks on blob: or data: links are fetched and passed to saveFile
            // instead of being followed.
            webView.evaluateJavascript("\n(function () {\n  if (window.__arenApp) return; window.__arenApp = 1;\n  var A = window.ArenApp; if (!A) return;\n  var isTop = window.top === window;\n  function mark() { try { document.documentElement.classList.add('aren-app'); } catch (e) {} }\n  mark(); document.addEventListener('DOMContentLoaded', mark); window.addEventListener('pageshow', mark);\n\n  window.print = function () { try { A.print(String(location.href), isTop); } catch (e) {} };\n\n  function readBlob(b, done) { var r = new FileReader(); r.onload = function () { done(String(r.result).split(',')[1] || ''); }; r.readAsDataURL(b); }\n  try {\n    navigator.share = function (d) {\n      return new Promise(function (res, rej) {\n        try {\n          d = d || {};\n          if (d.files && d.files.length) { var f = d.files[0]; readBlob(f, function (b64) { A.shareFile(b64, f.name || 'file', f.type || 'application/octet-stream', d.text || d.title || ''); res(); }); }\n          else { A.share(d.title || '', d.text || '', d.url || ''); res(); }\n        } catch (e) { rej(e); }\n      });\n    };\n    navigator.canShare = function () { return true; };\n  } catch (e) {}\n\n  // http servers on the office network: the browser engine refuses location there, the phone does not\n  if (!window.isSecureContext && navigator.geolocation) {\n    var waiting = {}, seq = 0;\n    window.__arenGeo = function (id, ok, lat, lng, acc, msg) {\n      var w = waiting[id]; if (!w) return; delete waiting[id];\n      if (ok) w.ok({ coords: { latitude: lat, longitude: lng, accuracy: acc, altitude: null, altitudeAccuracy: null, heading: null, speed: null }, timestamp: Date.now() });\n      else if (w.err) w.err({ code: 1, message: msg || 'denied', PERMISSION_DENIED: 1, POSITION_UNAVAILABLE: 2, TIMEOUT: 3 });\n    };\n    var geo = {\n      getCurrentPosition: function (ok, err, opt) { var id = 'g' + (++seq); waiting[id] = { ok: ok, err: err }; A.locate(id, !!(opt && opt.enableHighAccuracy)); },\n      watchPosition: function (ok, err, opt) { geo.getCurrentPosition(ok, err, opt); return ++seq; },\n      clearWatch: function () {}\n    };\n    try { Object.defineProperty(navigator, 'geolocation', { value: geo, configurable: true }); } catch (e) {}\n    try { if (navigator.permissions && navigator.permissions.query) { var q = navigator.permissions.query.bind(navigator.permissions); navigator.permissions.query = function (d) { return d && d.name === 'geolocation' ? Promise.resolve({ state: 'prompt', onchange: null }) : q(d); }; } } catch (e) {}\n  }\n\n  function isLocal(h) { return /^(blob|data):/i.test(h || ''); }\n  function save(href, name) {\n    fetch(href).then(function (r) { return r.blob(); }).then(function (b) {\n      readBlob(b, function (b64) { A.saveFile(b64, name || '', b.type || 'application/octet-stream'); });\n    }).catch(function () {});\n  }\n  var origClick = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function () {\n    if (isLocal(this.getAttribute('href'))) { save(this.href, this.getAttribute('download') || ''); return; }\n    return origClick.apply(this, arguments);\n  };\n  document.addEventListener('click', function (e) {\n    var a = e.target && e.target.closest && e.target.closest('a[href]');\n    if (a && isLocal(a.getAttribute('href'))) { e.preventDefault(); e.stopPropagation(); save(a.href, a.getAttribute('download') || ''); }\n  }, true);\n\n  if (!isTop) return;\n\n  function overlays() {\n    var vw = innerWidth, vh = innerHeight, found = [];\n    var list = Array.prototype.slice.call(document.querySelectorAll('body > *, dialog[open], [role=\"dialog\"]'));\n    for (var i = 0; i < list.length; i++) {\n      var el = list[i];\n      if (el.tagName === 'SCRIPT' || el.tagName === 'STYLE' || el.tagName === 'ASIDE' || el.tagName === 'HEADER') continue;\n      var s = getComputedStyle(el);\n      if (s.display === 'none' || s.visibility === 'hidden' || +s.opacity === 0 || s.pointerEvents === 'none') continue;\n      if (s.position !== 'fixed' && el.tagName !== 'DIALOG') continue;\n      var z = parseInt(s.zIndex, 10); if (el.tagName !== 'DIALOG' && !(z >= 50)) continue;\n      var r = el.getBoundingClientRect();\n      var w = Math.max(0, Math.min(r.right, vw) - Math.max(r.left, 0)), h = Math.max(0, Math.min(r.bottom, vh) - Math.max(r.top, 0));\n      if (w * h > vw * vh * 0.35) found.push(el);\n    }\n    return found;\n  }\n  function closeButton(root) {\n    return root.querySelector('[data-modal-close], [data-close], [data-dismiss], .close, .modal-close, [aria-label*=\"\u0628\u0633\u062a\u0646\"], [title*=\"\u0628\u0633\u062a\u0646\"], [aria-label=\"Close\"]');\n  }\n  window.__arenBack = function () {\n    if (document.body.classList.contains('aren-mobile-nav-open')) {\n      var t = document.querySelector('[data-sidebar-toggle]'); if (t) t.click(); else document.body.classList.remove('aren-mobile-nav-open');\n      return 'closed';\n    }\n    var open = overlays(); if (!open.length) return 'none';\n    var ev = { key: 'Escape', code: 'Escape', keyCode: 27, which: 27, bubbles: true, cancelable: true };\n    // The event bubbles to document once. Dispatching twice could close both a confirmation and its parent dialog.\n    try { (document.activeElement || document.body).dispatchEvent(new KeyboardEvent('keydown', ev)); } catch (e) {}\n    if (overlays().length < open.length) return 'closed';\n    var btn = closeButton(open[open.length - 1]); if (btn) { btn.click(); return 'closed'; }\n    return 'none';\n  };\n\n  document.addEventListener('touchstart', function (e) {\n    var ok = true;\n    for (var el = e.target; el && el !== document.documentElement; el = el.parentElement) {\n      if (el.scrollTop > 0) { ok = false; break; }\n      // 1.5.0: a horizontal strip (menu / tabs / table) under the finger - the swipe is for the strip, not for refresh\n      if (el.scrollWidth > el.clientWidth + 2) { var ox = getComputedStyle(el).overflowX; if (ox === 'auto' || ox === 'scroll') { ok = false; break; } }\n    }\n    if (ok && (document.scrollingElement || document.documentElement).scrollTop > 0) ok = false;\n    if (ok && (document.body.classList.contains('aren-mobile-nav-open') || overlays().length)) ok = false;\n    try { A.setRefreshable(ok); } catch (x) {}\n  }, { passive: true, capture: true });\n\n  var actions = {\n    chat: '[data-chat-open]', forms: '[data-dashboard-forms-open]', phone: '[data-phone-open]', search: '[data-dashboard-spotlight-open]',\n    notif: '.topbar-cluster-notification', menu: '[data-sidebar-toggle]', theme: '.topbar-cluster-theme, [data-dashboard-theme-toggle]',\n    logout: 'form[action*=\"Logout\"] button, form[action*=\"logout\"] button, form[action*=\"Logout\"] [type=\"submit\"]'\n  };\n  window.__arenAct = function (k) {\n    var el = actions[k] && document.querySelector(actions[k]);\n    if (!el) return 'none';\n    el.click(); return 'ok';\n  };\n\n  function text(el) { return el ? el.textContent.replace(/\\s+/g, ' ').trim() : ''; }\n  var timer = 0;\n  function info() {\n    timer = 0;\n    var aside = document.querySelector('aside.sidebar');\n    var mods = [], seen = {};\n    if (aside) {\n      aside.querySelectorAll('a[href]').forEach(function (a) {\n        var href = a.getAttribute('href') || '';\n        if (!href || href.charAt(0) !== '/' || seen[href] || a.classList.contains('aren-profile-brand')) return;\n        seen[href] = 1;\n        var d = a.closest('details');\n        var sum = d ? d.querySelector('summary') : null;\n        var head = '';\n        for (var p = a.previousElementSibling; p; p = p.previousElementSibling) { if (p.classList && p.classList.contains('aren-module-section-title')) { head = text(p); break; } }\n        mods.push({ t: text(a.querySelector('.nav-copy b') || a), u: href, g: sum ? text(sum.querySelector('.nav-copy b') || sum) : '',\n          s: a.getAttribute('data-menu-section') || (sum && sum.getAttribute('data-menu-section')) || '', h: head });\n      });\n    }\n    var nb = document.querySelector('.topbar-cluster-notification b');\n    var img = aside && aside.querySelector('.aren-profile-avatar img');\n    var data = {\n      shell: !!aside && !document.documentElement.classList.contains('aren-embedded-doc'),\n      path: location.pathname, title: document.title,\n      unread: nb && !nb.hidden ? text(nb) : '0',\n      notificationUser: (document.querySelector('script[src*=\"notification-toast\"][data-user-id]') || { getAttribute: function () { return \"\"; } }).getAttribute(\"data-user-id\"),\n      user: text(aside && aside.querySelector('.aren-profile-brand .brand-text-wrap strong')),\n      role: text(aside && aside.querySelector('.aren-brand-role b')),\n      photo: img ? img.src : '',\n      theme: document.documentElement.getAttribute('data-theme') || 'light',\n      has: { chat: !!document.querySelector(actions.chat), forms: !!document.querySelector(actions.forms), phone: !!document.querySelector(actions.phone), search: !!document.querySelector(actions.search), theme: !!document.querySelector(actions.theme), logout: !!document.querySelector(actions.logout), notif: !!document.querySelector(actions.notif) },\n      mods: mods\n    };\n    try { A.pageInfo(JSON.stringify(data)); } catch (e) {}\n  }\n  function later() { if (!timer) timer = setTimeout(info, 350); }\n  window.__arenInfo = info;\n  document.addEventListener('DOMContentLoaded', function () {\n    info();\n    try {\n      new MutationObserver(later).observe(document.documentElement, { attributes: true, attributeFilter: ['data-theme'] });\n      var cluster = document.querySelector('.topbar-cluster-notification');\n      if (cluster && cluster.parentElement) new MutationObserver(later).observe(cluster.parentElement, { subtree: true, childList: true, characterData: true, attributes: true });\n    } catch (e) {}\n  });\n  window.addEventListener('pageshow', later);\n})();\n", null);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
        // Returning true means the forwarding web view never loads anything itself. Every URL goes
        // through handleNavigation, which acts only on the first one.
        if (this.kind != 0) {
            this.handleNavigation(webView, webResourceRequest.getUrl());
            return true;
        }

        // Sub-frame navigations always load as normal. Resume and external handling apply only to
        // the top-level page.
        if (!webResourceRequest.isForMainFrame()) {
            return false;
        }

        final MainActivity mainActivity = this.activity;
        if (!mainActivity.isResumeUrl(webResourceRequest.getUrl().toString())) {
            // For an ordinary URL, a true result from handleExternalUrl cancels the load in the
            // web view. A false result lets the web view load the URL itself.
            return MainActivity.handleExternalUrl(mainActivity, webResourceRequest.getUrl());
        }
        // Without a stored device token a resume URL cannot be turned into a session, so the web
        // view is left to load it as a plain page.
        final String session = DeviceTokenStore.instance.loadToken(mainActivity);
        if (session == null) {
            return false;
        }
        final String target = webResourceRequest.getUrl().getQueryParameter("to");
        String path;
        if (target != null) {
            String sameSitePath = target;
            // Only a path on the same site is accepted as the target
            if (!StringsKt.startsWith(target, "/", false) || StringsKt.startsWith(target, "//", false)) {
                sameSitePath = null;
            }
            if (sameSitePath != null) {
                path = sameSitePath;
                // The resume is posted rather than run here, and the return value of true stops
                // the web view from loading the resume URL itself.
                webView.post(new SessionResumeTask(mainActivity, path, session, 2));
                return true;
            }
        }
        // Used when there is no "to" parameter or it was rejected, so the resume always has a
        // path.
        path = "/";
        webView.post(new SessionResumeTask(mainActivity, path, session, 2));
        return true;
    }

    @Override
    public void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
        if (this.kind != 0) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            return;
        }

        // Failures of images, scripts or frames inside a page are ignored. Only a failed top-level
        // load changes the screen.
        if (!webResourceRequest.isForMainFrame()) {
            return;
        }
        final MainActivity mainActivity = this.activity;
        // When the failing page is not a sub page, the offline screen replaces it. On a sub page
        // the app goes back to home instead.
        if (!mainActivity.onSubPage) {
            mainActivity.offlineShown = true;
            if (mainActivity.splash != null) {
                mainActivity.splash.onFailed();
            }
            mainActivity.splash = null;
            // The failed URL is kept in pendingUrl, the one place this class records it before the
            // page is replaced with about:blank.
            mainActivity.pendingUrl = webResourceRequest.getUrl().toString();
            mainActivity.refresh.setRefreshing(false);
            ((TextView) mainActivity.findViewById(R.id.offlineText)).setText("\u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u06cc\u0627 \u0634\u0628\u06a9\u0647\u200c\u06cc \u0633\u0627\u0632\u0645\u0627\u0646 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f.\n" + StringsKt.removePrefix(StringsKt.removePrefix(mainActivity.getPrefs().getServer(), "https://"), "http://"));
            mainActivity.offline.setVisibility(View.VISIBLE);
            // Loading the blank page clears the browser's own error page. The about:blank checks
            // in onPageStarted and onPageFinished leave the offline state alone for this load.
            webView.loadUrl("about:blank");
            return;
        }
        mainActivity.onSubPage = false;
        // lastUrl is cleared before going home, so the saved page is not the one that just failed.
        mainActivity.getPrefs().setLastUrl("");
        // Posted so that home loads after this error callback has finished.
        webView.post(new LoadHomeRunnable(webView, mainActivity, 0));
    }

    @Override
    public void onReceivedHttpError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceResponse webResourceResponse) {
        if (this.kind != 0) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            return;
        }

        if (!webResourceRequest.isForMainFrame()) {
            return;
        }
        final MainActivity mainActivity = this.activity;
        // Only sub pages react to HTTP errors. A 404 on a sub page leads home, while the same 404
        // elsewhere stays on screen, as does any status below 400, such as a 304.
        if (!mainActivity.onSubPage || webResourceResponse.getStatusCode() < 400) {
            return;
        }
        mainActivity.onSubPage = false;
        // This mirrors the sub-page branch of onReceivedError, but the runnable is built with 1
        // instead of 0.
        mainActivity.getPrefs().setLastUrl("");
        webView.post(new LoadHomeRunnable(webView, mainActivity, 1));

    }

    @Override
    public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, final SslError sslError) {
        if (this.kind != 0) {
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
            return;
        }

        String host;
        // A URL with no host gives an empty name. That keeps contains and the dialog text working
        // with a non-null string.
        if ((host = Uri.parse(sslError.getUrl()).getHost()) == null) {
            host = "";
        }


        final MainActivity mainActivity = this.activity;
        // Hosts the user has already chosen to trust
        final Set<String> storedHosts = ((SharedPreferences) mainActivity.getPrefs().target).getStringSet("insecure", SetsKt.emptySet());
        // The null check guards the value getStringSet returns. The default given is already an
        // empty set.
        Set<String> trustedHosts = storedHosts;
        if (storedHosts == null) {
            trustedHosts = SetsKt.emptySet();
        }
        if (trustedHosts.contains(host)) {
            // A host that is in the stored "insecure" set loads without asking again. The check
            // matches the host only, not the port or the certificate.
            sslErrorHandler.proceed();
        } else {
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
            builder.setTitle("گواهی امنیتی نامعتبر");
            builder.setMessage("گواهی امنیتی " + host + " معتبر نیست. فقط اگر این نشانی متعلق به سازمان شماست ادامه دهید.");
            // The positive listener gets the host and the handler, so the choice can be stored
            // under that host and the waiting load answered.
            builder.setPositiveButton("اعتماد و ادامه", new InsecureCertClickListener(mainActivity, host, sslErrorHandler, 0));
            builder.setNegativeButton("انصراف", new PermissionSettingsListener(4, sslErrorHandler));
            // Cancelling is turned off, so the dialog closes only through one of its two buttons
            // and each button's listener gets the handler.
            builder.setCancelable(false);
            ViewFactory.show(builder);
        }
    }

    /**
     * Forwarding client with kind 1. handled starts at its default of false, so the first real URL
     * passes the guard in handleNavigation.
     */
    public MainWebViewClient(final MainActivity mainActivity) {
        super();
        this.kind = 1;
        this.activity = mainActivity;
    }
}
