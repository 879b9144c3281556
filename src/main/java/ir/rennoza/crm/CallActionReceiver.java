package ir.rennoza.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.CallState;

/**
 * Receives the answer and decline actions of the call notification.
 */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Decline removes the call notification and tells the page, like the call screen's reject.
        if ("ir.rennoza.crm.CALL_DECLINE".equals(intent.getAction())) {
            CallState.cancelCallNotification(context);
            CallState.notifyActivity("reject");
        }
        // The dismiss button of a ringing live-service call ends its ring.
        if ("ir.rennoza.crm.LIVE_DISMISS_CALL".equals(intent.getAction())) {
            app.ui.UpdateNotifier.dismissCall(context, true);
        }
    }
}
