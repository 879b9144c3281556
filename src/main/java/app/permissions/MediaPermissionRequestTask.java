package app.permissions;

import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import ir.rennoza.crm.MainActivity;

import java.util.ArrayList;

/**
 * kind 6: the page asks for the microphone or camera (WebChromeClient.onPermissionRequest). What
 * the app already holds is granted at once; otherwise the request waits in pendingPermission for
 * the answer to the permission dialog (ActivityCallbacks kind 2). Other resources are denied.
 */
public final class MediaPermissionRequestTask implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final PermissionRequest request;

    public MediaPermissionRequestTask(MainActivity activity, int kind, PermissionRequest request) {
        this.activity = activity;
        this.kind = kind;
        this.request = request;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        ArrayList<String> needed = new ArrayList<>();
        boolean media = false;
        for (String resource : this.request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                media = true;
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(android.Manifest.permission.RECORD_AUDIO);
                }
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                media = true;
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(android.Manifest.permission.CAMERA);
                }
            }
        }
        if (!media) {
            this.request.deny();
            return;
        }
        if (needed.isEmpty()) {
            // Everything is held already: granted at once.
            ArrayList<String> granted = new ArrayList<>();
            for (String resource : this.request.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    granted.add(resource);
                }
            }
            this.request.grant(granted.toArray(new String[0]));
            return;
        }
        // A request still waiting is answered first, so it is not left pending.
        if (activity.pendingPermission != null) {
            activity.pendingPermission.deny();
        }
        activity.pendingPermission = this.request;
        activity.capturePermissionLauncher.launch(needed.toArray(new String[0]));
    }
}
