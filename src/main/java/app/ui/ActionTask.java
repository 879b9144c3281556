/*
 * Runs work handed over through WebBridge, with the branch chosen by kind. Kind 0 parses a JSON
 * page report into a PageInfo that replaces the activity's uiState, then refreshes the softphone
 * service, nav bar and nav dock. Kind 1 encrypts a new device token with AES/GCM, stores it, then
 * starts the live service. Any other kind updates the call photo url held in CallState and may
 * start an image fetch on a new thread. Each run reads from bridge.activity and writes back into
 * it, CallState or shared preferences.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import ir.rennoza.crm.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

/**
 * One runnable serves three jobs, and payload is read differently by each: as JSON text, as a
 * token, or as a photo url.
 */
public final class ActionTask implements Runnable {
  public final int kind;
  public final WebBridge bridge;
  public final String payload;

  public ActionTask(WebBridge bridge, String payload, int kind) {
    this.kind = kind;
    this.bridge = bridge;
    this.payload = payload;
  }

  @Override
  public final void run() {
    // Every branch reads its state from the activity in bridge, so the task is expected to run on
    // the thread that owns that activity.
    switch (this.kind) {
      case 0:
        MainActivity mainActivity = this.bridge.activity;
        try {
          // A payload that is not valid JSON throws here, and the catch at the end ends the run
          // quietly, leaving uiState and preferences as they were.
          JSONObject json = new JSONObject(this.payload);
          JSONArray modsArray = json.optJSONArray("mods");
          // Stays empty when "mods" is missing, which lets the shell fallback further down reuse
          // the previous module list.
          List mods = new ArrayList();
          if (modsArray != null) {
            int length = modsArray.length();
            for (int i = 0; i < length; i++) {
              JSONObject modJson = modsArray.getJSONObject(i);
              String title = modJson.optString("t");
              Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
              // A module entry is kept only when StringsKt.isBlank is false for its "t" value, so
              // blank entries never reach PageInfo.
              if (!StringsKt.isBlank(title)) {
                String moduleUrl = modJson.optString("u");
                Intrinsics.checkNotNullExpressionValue(moduleUrl, "optString(...)");
                String category = modJson.optString("g");
                Intrinsics.checkNotNullExpressionValue(category, "optString(...)");
                String section = modJson.optString("s");
                Intrinsics.checkNotNullExpressionValue(section, "optString(...)");
                String head = modJson.optString("h");
                Intrinsics.checkNotNullExpressionValue(head, "optString(...)");
                mods.add(new ModuleItem(title, moduleUrl, category, section, head));
              }
            }
          }
          // Keeps the insertion order of the "has" keys and collapses duplicates. Only keys whose
          // value reads as true through optBoolean become flags, so {"a":true,"b":false} gives
          // just a.
          LinkedHashSet flags = new LinkedHashSet();
          JSONObject hasJson = json.optJSONObject("has");
          if (hasJson != null) {
            Iterator<String> keys = hasJson.keys();
            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            while (keys.hasNext()) {
              String next = keys.next();
              if (hasJson.optBoolean(next)) {
                flags.add(next);
              }
            }
          }
          String unreadRaw = json.optString("unread");
          Intrinsics.checkNotNullExpressionValue(unreadRaw, "optString(...)");
          ArrayList unreadChars = new ArrayList(unreadRaw.length());
          for (int i = 0; i < unreadRaw.length(); i++) {
            char ch = unreadRaw.charAt(i);
            // Map Extended Arabic-Indic digits to ASCII digits
            if (1776 <= ch && ch < 1786) {
              // For example 1781 becomes 1781 + 48 - 1776 = 53, which is the character '5'.
              ch = (char) ((ch + 48) - 1776);
            }
            unreadChars.add(Character.valueOf(ch));
          }
          // With an empty separator, prefix and postfix and no limit, this only rebuilds the
          // mapped characters as one string.
          String joined = CollectionsKt.joinToString(unreadChars, "", "", "", -1, "...", null);
          StringBuilder sb = new StringBuilder();
          int joinedLength = joined.length();
          for (int i = 0; i < joinedLength; i++) {
            char ch = joined.charAt(i);
            // Every non-digit, including a sign, is dropped, so "-12 new" becomes "12".
            if (Character.isDigit(ch)) {
              sb.append(ch);
            }
          }
          String digits = sb.toString();
          Intrinsics.checkNotNullParameter(digits, "<this>");
          // Base-10 parse that yields null on malformed input or int overflow
          Integer parsedUnread = null;
          int digitsLength = digits.length();
          parse:
          if (digitsLength != 0) {
            char first = digits.charAt(0);
            int limit = -Integer.MAX_VALUE;
            int start = 0;
            boolean negative = false;
            if (first < '0') {
              if (digitsLength == 1) {
                break parse;
              }
              start = 1;
              if (first == '-') {
                negative = true;
                limit = Integer.MIN_VALUE;
              } else if (first != '+') {
                break parse;
              }
            }
            // The value is built as a negative number so the range down to limit can be checked
            // before each step. For example "42" goes 0, then -4, then -42, and is negated to 42
            // at the end.
            int result = 0;
            int limitBeforeMul = -59652323;
            for (int j = start; j < digitsLength; j++) {
              int digit = Character.digit((int) digits.charAt(j), 10);
              if (digit < 0) {
                break parse;
              }
              // Stops result * 10 from leaving the range. The first time result falls below the
              // starting value of limitBeforeMul, that bound is recomputed once from limit, and
              // falling below the new bound ends the parse with null.
              if (result < limitBeforeMul) {
                if (limitBeforeMul != -59652323) {
                  break parse;
                }
                limitBeforeMul = limit / 10;
                if (result < limitBeforeMul) {
                  break parse;
                }
              }
              int multiplied = result * 10;
              // multiplied - digit must stay at or above limit. For "2147483648" the last step
              // compares -2147483640 with -2147483639, so the parse ends with null.
              if (multiplied < limit + digit) {
                break parse;
              }
              result = multiplied - digit;
            }
            parsedUnread = negative ? result : -result;
          }
          // Text that could not be parsed, including empty text, gives a count of 0.
          int unreadCount = parsedUnread != null ? parsedUnread.intValue() : 0;
          boolean shell = json.optBoolean("shell");
          String path = json.optString("path");
          Intrinsics.checkNotNullExpressionValue(path, "optString(...)");
          String user = json.optString("user");
          Intrinsics.checkNotNullExpressionValue(user, "optString(...)");
          String role = json.optString("role");
          Intrinsics.checkNotNullExpressionValue(role, "optString(...)");
          String photo = json.optString("photo");
          Intrinsics.checkNotNullExpressionValue(photo, "optString(...)");
          // A shell page that sends no usable modules keeps the module list from the previous
          // uiState instead of an empty one.
          if (mods.isEmpty() && json.optBoolean("shell")) {
            mods = mainActivity.uiState.mods;
          }
          PageInfo pageInfo = new PageInfo(shell, path, unreadCount, user, role, photo, flags, mods);
          // uiState is replaced before the service, nav bar and dock updates at the end run.
          mainActivity.uiState = pageInfo;
          String notificationUser = json.optString("notificationUser");
          Intrinsics.checkNotNull(notificationUser);
          // notificationUser is kept only when StringsKt.toLongOrNull gives a number above zero;
          // anything else is treated as absent.
          Number userId = StringsKt.toLongOrNull(notificationUser);
          // For example "0", "-5" or "abc" all clear it.
          if (userId == null || userId.longValue() <= 0L) {
            notificationUser = null;
          }
          // The user is stored only on shell pages. On paths that StringsKt.startsWith matches
          // against the login or logout route, the stored user is reset to empty instead.
          if (shell && notificationUser != null) {
            ((SharedPreferences) mainActivity.getPrefs().target).edit().putString("notificationUser", notificationUser).apply();
          } else {
            Locale locale = Locale.ROOT;
            // Locale.ROOT keeps the lower-casing independent of the device language, so
            // "/Account/Login" also matches.
            String lowerPath = path.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerPath, "toLowerCase(...)");
            if (StringsKt.startsWith(lowerPath, "/account/login", false)) {
              ((SharedPreferences) mainActivity.getPrefs().target).edit().putString("notificationUser", "").apply();
            } else {
              if (StringsKt.startsWith(lowerPath, "/account/logout", false)) {
                ((SharedPreferences) mainActivity.getPrefs().target).edit().putString("notificationUser", "").apply();
              }
            }
          }
          // Reached only when parsing succeeded. These three refreshes run after uiState and the
          // stored user are updated.
          mainActivity.updateSoftphoneService(pageInfo);
          mainActivity.buildNavBar();
          mainActivity.updateNavDockVisibility();
          return;
        } catch (Exception e) {
          return;
        }
      case 1:
        // The payload here is the token itself.
        String token = this.payload;
        MainActivity activity = this.bridge.activity;
        DeviceTokenStore deviceTokenStore = DeviceTokenStore.instance;
        String storedToken = deviceTokenStore.loadToken(activity);
        // Nothing is stored or started when the token equals the stored one. A null stored token
        // never equals a non-null token.
        if (!Intrinsics.areEqual(storedToken, token)) {
          boolean saved = false;
          // Validation, encryption and the write all run while holding the store's monitor.
          synchronized (deviceTokenStore) {
            // A token that fails isValidToken leaves saved false, so no service start follows.
            if (DeviceTokenStore.isValidToken(token)) {
              try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The cipher generates the IV during init, so getIV must be read after this call.
                cipher.init(Cipher.ENCRYPT_MODE, DeviceTokenStore.getOrCreateKey());
                byte[] iv = cipher.getIV();
                Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
                byte[] bytes = token.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                byte[] encrypted = cipher.doFinal(bytes);
                Intrinsics.checkNotNullExpressionValue(encrypted, "doFinal(...)");
                // Stored value is the IV followed by the ciphertext
                byte[] ivAndCiphertext = Arrays.copyOf(iv, iv.length + encrypted.length);
                System.arraycopy(encrypted, 0, ivAndCiphertext, iv.length, encrypted.length);
                Intrinsics.checkNotNull(ivAndCiphertext);
                // NO_WRAP writes the value without line breaks. commit() runs synchronously, so
                // saved reflects whether the write reached storage.
                saved = activity.getSharedPreferences("aren_device", Context.MODE_PRIVATE).edit().putString("t", Base64.encodeToString(ivAndCiphertext, Base64.NO_WRAP)).commit();
              } catch (Exception e) {
                saved = false;
              }
            }
          }
          if (saved) {
            // The second argument tells whether a token was stored before. Only a first token goes
            // on to ask for notification permission.
            UpdateNotifier.startLiveService(activity, storedToken != null);
            if (storedToken == null) {
              activity.requestNotificationPermission(false);
              return;
            }
            return;
          }
          return;
        }
        return;
      default:
        // For any other kind, the payload is the photo url for the current call.
        String url = this.payload;
        MainActivity bridgeActivity = this.bridge.activity;
        // Repeating the current photo url returns before listeners are notified again.
        if (!url.equals(CallState.callPhotoUrl)) {
          // The avatar is cleared and listeners are notified before any fetch, so an old avatar is
          // never shown for a new photo url.
          CallState.callPhotoUrl = url;
          CallState.callAvatar = null;
          CallState.notifyListeners();
          if (StringsKt.isBlank(url)) {
            return;
          } else {
            // A fetch starts only for a value that is not blank (StringsKt.isBlank) and that
            // StringsKt.startsWith matches against the configured app host.
            if (!StringsKt.startsWith(url, bridgeActivity.getPrefs().getAppHost(), false)) {
              return;
            }
          }
        } else {
          return;
        }
        // The fetch runs on its own thread, so it does not hold up the thread running this task.
        ValueMapper valueMapper = new ValueMapper(1, url);
        new Thread(new ImageFetchTask(bridgeActivity, url, valueMapper)).start();
        return;
    }
  }
}
