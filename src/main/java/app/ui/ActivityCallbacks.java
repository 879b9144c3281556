/*
 * Receives activity results and window insets for MainActivity, with the behaviour chosen by kind.
 * Kind 0 hands a file chooser result to the waiting web callback, and kind 1 reopens the chooser
 * with saved params. Kind 2 answers a pending web media permission request, kind 3 a pending
 * geolocation prompt, kind 4 a pending location request, and any other kind refreshes an open
 * permission sheet. Kinds 0 and 2 to 4 take their pending value off MainActivity before answering.
 * onApplyWindowInsets sizes the status and nav spacers from the current insets.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * kind is fixed at construction, so each instance handles one kind of result.
 */
public final class ActivityCallbacks implements ActivityResultCallback, OnApplyWindowInsetsListener {
  public final int kind;
  public final MainActivity activity;

  public ActivityCallbacks(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override // ActivityResultCallback
  public void onActivityResult(Object result) {
    Uri[] uris;
    switch (kind) {
      case 0:
        ActivityResult activityResult = (ActivityResult) result;
        MainActivity mainActivity = activity;
        // The callback is taken and cleared first, so it is answered at most once even if another
        // result arrives.
        ValueCallback valueCallback = mainActivity.filePathCallback;
        mainActivity.filePathCallback = null;
        if (valueCallback != null) {
          // Sources are checked in order: multi-select clip data, then a single data URI, then the
          // camera capture URI.
          if (activityResult.getResultCode() == Activity.RESULT_OK) {
            Intent intent = activityResult.getData();
            ClipData clipData = intent != null ? intent.getClipData() : null;
            // Multi-select passes every clip item's uri, so three selected files give an array of
            // three.
            if (clipData != null && clipData.getItemCount() > 0) {
              int itemCount = clipData.getItemCount();
              Uri[] clipUris = new Uri[itemCount];
              for (int index = 0; index < itemCount; index++) {
                Uri uri = clipData.getItemAt(index).getUri();
                Intrinsics.checkNotNullExpressionValue(uri, "getUri(...)");
                clipUris[index] = uri;
              }
              uris = clipUris;
            } else {
              Uri data = intent != null ? intent.getData() : null;
              if (data != null) {
                uris = new Uri[]{data};
              } else {
                // With no returned data, the camera capture uri is used. If that is also null, the
                // callback gets null.
                uris = mainActivity.cameraUri != null ? new Uri[]{mainActivity.cameraUri} : null;
              }
            }
            valueCallback.onReceiveValue(uris);
            // cameraUri is cleared after each answer, so a later pick cannot reuse an old capture.
            mainActivity.cameraUri = null;
            return;
          }
          // A cancelled or failed result still answers the web callback, with null, instead of
          // leaving it waiting.
          uris = null;
          valueCallback.onReceiveValue(uris);
          mainActivity.cameraUri = null;
          return;
        }
        return;
      case 1:
        // The chooser reopens only when params were saved. The saved params are cleared either
        // way.
        WebChromeClient.FileChooserParams fileChooserParams = activity.fileChooserParams;
        if (fileChooserParams != null) {
          activity.openFileChooser(fileChooserParams);
        }
        activity.fileChooserParams = null;
        return;
      case 2:
        // The result maps each requested permission name to whether it was granted.
        Map mediaGrants = (Map) result;
        PermissionRequest permissionRequest = activity.pendingPermission;
        if (permissionRequest != null) {
          activity.pendingPermission = null;
          String[] resources = permissionRequest.getResources();
          Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
          ArrayList grantedResources = new ArrayList();
          // Only audio and video capture can be granted, and each only when its permission was
          // granted in this result or FileNameUtil.checkPermission returns PERMISSION_GRANTED. Any
          // other requested resource is left out.
          for (String resource : resources) {
            if (Intrinsics.areEqual(resource, "android.webkit.resource.AUDIO_CAPTURE")) {
              if (Intrinsics.areEqual(mediaGrants.get("android.permission.RECORD_AUDIO"), Boolean.TRUE) || FileNameUtil.checkPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                grantedResources.add(resource);
              }
            } else if (Intrinsics.areEqual(resource, "android.webkit.resource.VIDEO_CAPTURE") && (Intrinsics.areEqual(mediaGrants.get("android.permission.CAMERA"), Boolean.TRUE) || FileNameUtil.checkPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED)) {
              grantedResources.add(resource);
            }
          }
          // When nothing could be granted, the whole request is denied and a toast is shown.
          if (grantedResources.isEmpty()) {
            permissionRequest.deny();
            Toast.makeText(activity, "\u0628\u062f\u0648\u0646 \u0627\u062c\u0627\u0632\u0647\u200c\u06cc \u0645\u06cc\u06a9\u0631\u0648\u0641\u0648\u0646/\u062f\u0648\u0631\u0628\u06cc\u0646 \u0627\u06cc\u0646 \u0627\u0645\u06a9\u0627\u0646 \u06a9\u0627\u0631 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f", Toast.LENGTH_LONG).show();
            return;
          } else {
            // Only the granted subset is passed. A request for audio and video with only the
            // microphone allowed grants audio alone.
            permissionRequest.grant((String[]) grantedResources.toArray(new String[0]));
            return;
          }
        }
        return;
      case 3:
        Map promptGrants = (Map) result;
        // pendingGeolocation holds the origin and the WebView callback to answer.
        Pair geolocationPrompt = activity.pendingGeolocation;
        if (geolocationPrompt != null) {
          String origin = (String) geolocationPrompt.getFirst();
          GeolocationPermissions.Callback callback = (GeolocationPermissions.Callback) geolocationPrompt.getSecond();
          activity.pendingGeolocation = null;
          Collection values = promptGrants.values();
          // Allowed when any requested permission was granted
          boolean allowed = false;
          // An empty result map leaves allowed false, so the origin is refused.
          if (values == null || !values.isEmpty()) {
            Iterator it = values.iterator();
            while (it.hasNext()) {
              if (((Boolean) it.next()).booleanValue()) {
                allowed = true;
                break;
              }
            }
          }
          // The last argument false tells WebView not to retain this decision.
          callback.invoke(origin, allowed, false);
          return;
        }
        return;
      case 4:
        Map locateGrants = (Map) result;
        Pair geoRequest = activity.pendingGeoRequest;
        if (geoRequest != null) {
          // pendingGeoRequest holds the page's request id and whether high accuracy was asked for.
          String requestId = (String) geoRequest.getFirst();
          boolean highAccuracy = ((Boolean) geoRequest.getSecond()).booleanValue();
          activity.pendingGeoRequest = null;
          Collection locateValues = locateGrants.values();
          // A single granted permission is enough to request a location. Otherwise the request id
          // gets a null result with a message.
          if (locateValues == null || !locateValues.isEmpty()) {
            for (Object value : locateValues) {
              if (((Boolean) value).booleanValue()) {
                activity.requestLocation(requestId, highAccuracy);
                return;
              }
            }
          }
          // With no grant, including an empty result map, deliverGeoResult gets a null location
          // and a message for that id.
          activity.deliverGeoResult(requestId, null, "\u0627\u062c\u0627\u0632\u0647\u200c\u06cc \u0645\u0648\u0642\u0639\u06cc\u062a \u0645\u06a9\u0627\u0646\u06cc \u062f\u0627\u062f\u0647 \u0646\u0634\u062f");
          return;
        }
        return;
      default:
        Map permissionGrants = (Map) result;
        // This kind only refreshes the sheet. The grants map is not read.
        app.permissions.PermissionListHelper dialogHost = activity.permissionsSheet;
        // renderPermissionList() is called only while the dialog is still showing.
        if (dialogHost != null && ((com.google.android.material.bottomsheet.BottomSheetDialog) dialogHost.dispatcher).isShowing()) {
          dialogHost.renderPermissionList();
          return;
        }
        return;
    }
  }

  @Override // OnApplyWindowInsetsListener
  public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    Intrinsics.checkNotNullParameter(view, "<unused var>");
    // 647: system bars and display cutout
    Insets barInsets = insets.getInsets(647);
    Intrinsics.checkNotNullExpressionValue(barInsets, "getInsets(...)");
    Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
    Intrinsics.checkNotNullExpressionValue(imeInsets, "getInsets(...)");
    MainActivity mainActivity = activity;
    // The nav spacer takes whichever bottom inset is larger, the IME's or the bars', so content
    // stays clear of the keyboard when it is open.
    mainActivity.navHidden = imeInsets.bottom > barInsets.bottom;
    View statusSpacer = mainActivity.statusSpacer;
    // Both spacers must be set before insets arrive. Otherwise the call throws.
    if (statusSpacer == null) {
      Intrinsics.throwUninitializedPropertyAccessException("statusSpacer");
      throw null;
    }
    ViewGroup.LayoutParams statusParams = statusSpacer.getLayoutParams();
    // The status spacer always takes the bars' top inset.
    statusParams.height = barInsets.top;
    statusSpacer.setLayoutParams(statusParams);
    View navSpacer = mainActivity.navSpacer;
    if (navSpacer == null) {
      Intrinsics.throwUninitializedPropertyAccessException("navSpacer");
      throw null;
    }
    ViewGroup.LayoutParams navParams = navSpacer.getLayoutParams();
    // For example, a bars bottom of 48 and a keyboard bottom of 800 give navHidden true and a
    // height of 800. With the keyboard closed, the IME bottom is 0 and the height is 48.
    navParams.height = mainActivity.navHidden ? imeInsets.bottom : barInsets.bottom;
    navSpacer.setLayoutParams(navParams);
    statusSpacer.requestLayout();
    navSpacer.requestLayout();
    // Runs last, after navHidden and both spacer heights reflect these insets.
    mainActivity.updateNavDockVisibility();
    // The insets are returned as received, not consumed.
    return insets;
  }
}
