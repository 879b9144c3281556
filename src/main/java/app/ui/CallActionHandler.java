package app.ui;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;

import ir.rennoza.crm.CallActivity;
import ir.rennoza.crm.MainActivity;

/**
 * Runs one of six call-screen actions chosen by the action code 0 to 5. Any other code behaves as
 * reject.
 */
public final class CallActionHandler implements y3.a_2 {
    public final int action;
    public final CallActivity activity;

    public CallActionHandler(CallActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object b() {
        KeyguardManager km;
        switch (this.action) {
            case 0:
                CallActivity speakerActivity = this.activity;
                // toggle the audio route and apply it
                boolean useCommunicationMode = !SpeakerController.useCommunicationMode;
                SpeakerController.appContext = speakerActivity.getApplicationContext();
                SpeakerController.useCommunicationMode = useCommunicationMode;
                if (SpeakerController.enabled) {
                    SpeakerController.applyRouteWithRetries();
                }

                SpeakerController.notifyRouteChanged();
                speakerActivity.updateSpeakerState();
                return m3.i.a;
            case 1:
                CallActivity hangupActivity = this.activity;
                CallState.notifyActivity("hangup");
                hangupActivity.finishAndRemoveTask();
                return m3.i.a;
            case 2:
                CallActivity unlockActivity = this.activity;
                CallActionHandler openApp = new CallActionHandler(unlockActivity, 3);
                km = unlockActivity.getSystemService(KeyguardManager.class);
                // The keyguard is dismissed only on API 26 and higher while locked; otherwise the
                // app opens at once.
                if (Build.VERSION.SDK_INT >= 26 && km.isKeyguardLocked()) {
                    km.requestDismissKeyguard(unlockActivity, new KeyguardDismissListener(openApp));
                } else {
                    openApp.b();
                }

                return m3.i.a;
            case 3:
                CallActivity openActivity = this.activity;
                Intent intent = new Intent(openActivity, MainActivity.class);
                intent.setFlags(805306368);
                intent.putExtra("voipCall", "open");
                openActivity.startActivity(intent);
                // The call screen closes right after MainActivity is started, carrying the
                // "voipCall" extra.
                openActivity.finishAndRemoveTask();
                return m3.i.a;
            case 4:
                CallActivity uiActivity = this.activity;
                uiActivity.runOnUiThread(new CallActivityTask(uiActivity, 0));
                return m3.i.a;
            case 5:
                CallActivity answerActivity = this.activity;
                answerActivity.answerIncomingCall();
                return m3.i.a;
            default:
                CallActivity rejectActivity = this.activity;
                CallState.notifyActivity("reject");
                rejectActivity.finishAndRemoveTask();
                return m3.i.a;
        }
    }
}
