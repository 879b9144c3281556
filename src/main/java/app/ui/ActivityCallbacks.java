package app.ui;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import ir.rennoza.crm.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import util.FileNameUtil;

/**
 * Result and insets callbacks for MainActivity; kind selects which pending request the result
 * completes.
 */
public final class ActivityCallbacks implements ActivityResultCallback, OnApplyWindowInsetsListener {
  public final int kind;
  public final MainActivity activity;

  public ActivityCallbacks(MainActivity mainActivity, int i) {
    this.kind = i;
    this.activity = mainActivity;
  }

  @Override // ActivityResultCallback
  public void onActivityResult(Object obj) {
    Uri[] uris;
    switch (kind) {
      case 0:
        ActivityResult result = (ActivityResult) obj;
        MainActivity mainActivity = activity;
        ValueCallback valueCallback = mainActivity.filePathCallback;
        // The callback is cleared before delivery so a later result cannot reach it twice. WebView
        // needs onReceiveValue on every path, including null for a cancelled pick, before it can
        // open the chooser again.
        mainActivity.filePathCallback = null;
        if (valueCallback != null) {
          // -1 is RESULT_OK. Sources are checked in order: multi-select clip data, then a single
          // data URI, then the camera capture URI.
          if (result.getResultCode() == -1) {
            Intent intent = result.getData();
            ClipData clipData = intent != null ? intent.getClipData() : null;
            if (clipData != null && clipData.getItemCount() > 0) {
              int itemCount = clipData.getItemCount();
              Uri[] clipUris = new Uri[itemCount];
              for (int i2 = 0; i2 < itemCount; i2++) {
                Uri uri = clipData.getItemAt(i2).getUri();
                Intrinsics.checkNotNullExpressionValue(uri, "getUri(...)");
                clipUris[i2] = uri;
              }
              uris = clipUris;
            } else {
              Uri data = intent != null ? intent.getData() : null;
              if (data != null) {
                uris = new Uri[]{data};
              } else {
                uris = mainActivity.cameraUri != null ? new Uri[]{mainActivity.cameraUri} : null;
              }
            }
            valueCallback.onReceiveValue(uris);
            mainActivity.cameraUri = null;
            return;
          }
          uris = null;
          valueCallback.onReceiveValue(uris);
          mainActivity.cameraUri = null;
          return;
        }
        return;
      case 1:
        MainActivity mainActivity2 = activity;
        WebChromeClient.FileChooserParams fileChooserParams = mainActivity2.fileChooserParams;
        // The chooser opens again only if params were saved; they are cleared either way.
        if (fileChooserParams != null) {
          mainActivity2.openFileChooser(fileChooserParams);
        }
        mainActivity2.fileChooserParams = null;
        return;
      case 2:
        Map map = (Map) obj;
        MainActivity mainActivity3 = activity;
        PermissionRequest permissionRequest = mainActivity3.pendingPermission;
        if (permissionRequest != null) {
          mainActivity3.pendingPermission = null;
          String[] resources = permissionRequest.getResources();
          Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
          ArrayList grantedResources = new ArrayList();
          // Only audio and video capture can be granted, and each only when its permission was
          // granted in this result or h returns 0. Any other requested resource is left out.
          for (String resource : resources) {
            if (Intrinsics.areEqual(resource, "android.webkit.resource.AUDIO_CAPTURE")) {
              if (Intrinsics.areEqual(map.get("android.permission.RECORD_AUDIO"), Boolean.TRUE) || FileNameUtil.checkPermission(mainActivity3, "android.permission.RECORD_AUDIO") == 0) {
                grantedResources.add(resource);
              }
            } else if (Intrinsics.areEqual(resource, "android.webkit.resource.VIDEO_CAPTURE") && (Intrinsics.areEqual(map.get("android.permission.CAMERA"), Boolean.TRUE) || FileNameUtil.checkPermission(mainActivity3, "android.permission.CAMERA") == 0)) {
              grantedResources.add(resource);
            }
          }
          // With nothing granted, the whole request is denied and a toast is shown.
          if (grantedResources.isEmpty()) {
            permissionRequest.deny();
            Toast.makeText(mainActivity3, "\u0628\u062f\u0648\u0646 \u0627\u062c\u0627\u0632\u0647\u200c\u06cc \u0645\u06cc\u06a9\u0631\u0648\u0641\u0648\u0646/\u062f\u0648\u0631\u0628\u06cc\u0646 \u0627\u06cc\u0646 \u0627\u0645\u06a9\u0627\u0646 \u06a9\u0627\u0631 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f", 1).show();
            return;
          } else {
            permissionRequest.grant((String[]) grantedResources.toArray(new String[0]));
            return;
          }
        }
        return;
      case 3:
        Map map2 = (Map) obj;
        MainActivity mainActivity4 = activity;
        Pair headerPair = mainActivity4.pendingHeader;
        if (headerPair != null) {
          String origin = (String) headerPair.getFirst();
          GeolocationPermissions.Callback callback = (GeolocationPermissions.Callback) headerPair.getSecond();
          mainActivity4.pendingHeader = null;
          Collection values = map2.values();
          // Allowed when any requested permission was granted
          boolean allowed = false;
          if (values == null || !values.isEmpty()) {
            Iterator it = values.iterator();
            while (it.hasNext()) {
              if (((Boolean) it.next()).booleanValue()) {
                allowed = true;
                break;
              }
            }
          }
          // The false retain argument means the decision is not remembered for the origin.
          callback.invoke(origin, allowed, false);
          return;
        }
        return;
      case 4:
        Map map3 = (Map) obj;
        MainActivity mainActivity5 = activity;
        Pair geoRequest = mainActivity5.pendingGeoRequest;
        if (geoRequest != null) {
          String requestOrigin = (String) geoRequest.getFirst();
          boolean booleanValue = ((Boolean) geoRequest.getSecond()).booleanValue();
          mainActivity5.pendingGeoRequest = null;
          Collection values2 = map3.values();
          // A single granted permission is enough to request a location. Otherwise the origin gets
          // a null result with a message.
          if (values2 == null || !values2.isEmpty()) {
            for (Object value : values2) {
              if (((Boolean) value).booleanValue()) {
                mainActivity5.requestLocation(requestOrigin, booleanValue);
                return;
              }
            }
          }
          mainActivity5.deliverGeoResult(requestOrigin, null, "\u0627\u062c\u0627\u0632\u0647\u200c\u06cc \u0645\u0648\u0642\u0639\u06cc\u062a \u0645\u06a9\u0627\u0646\u06cc \u062f\u0627\u062f\u0647 \u0646\u0634\u062f");
          return;
        }
        return;
      default:
        Map map4 = (Map) obj;
        app.permissions.PermissionListHelper dialogHost = activity.dialog;
        // n() is called only while the dialog is still showing.
        if (dialogHost != null && ((com.google.android.material.bottomsheet.BottomSheetDialog) dialogHost.dispatcher).isShowing()) {
          dialogHost.renderPermissionList();
          return;
        }
        return;
    }
  }

  @Override // OnApplyWindowInsetsListener
  public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    int noFlags = MainActivity.NO_FLAGS;
    Intrinsics.checkNotNullParameter(view, "<unused var>");
    WindowInsetsCompat insetsImpl = insets;
    // 647: system bars and display cutout; 8: IME
    Insets barInsets = insetsImpl.getInsets(647);
    Intrinsics.checkNotNullExpressionValue(barInsets, "getInsets(...)");
    Insets imeInsets = insetsImpl.getInsets(8);
    Intrinsics.checkNotNullExpressionValue(imeInsets, "getInsets(...)");
    MainActivity mainActivity = activity;
    // The nav spacer takes whichever d is larger, the IME's or the bars', so content stays clear
    // of the keyboard when it is open.
    mainActivity.navHidden = imeInsets.bottom > barInsets.bottom;
    View view2 = mainActivity.statusSpacer;
    if (view2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("statusSpacer");
      throw null;
    }
    ViewGroup.LayoutParams layoutParams = view2.getLayoutParams();
    layoutParams.height = barInsets.top;
    view2.setLayoutParams(layoutParams);
    View view3 = mainActivity.navSpacer;
    if (view3 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("navSpacer");
      throw null;
    }
    ViewGroup.LayoutParams layoutParams2 = view3.getLayoutParams();
    layoutParams2.height = mainActivity.navHidden ? imeInsets.bottom : barInsets.bottom;
    view3.setLayoutParams(layoutParams2);
    View view4 = mainActivity.statusSpacer;
    if (view4 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("statusSpacer");
      throw null;
    }
    view4.requestLayout();
    View view5 = mainActivity.navSpacer;
    if (view5 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("navSpacer");
      throw null;
    }
    view5.requestLayout();
    mainActivity.updateNavDockVisibility();
    // The insets are returned unchanged so they still reach child views.
    return insets;
  }
}
