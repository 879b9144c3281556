package app.ui;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;

import ir.rennoza.crm.CallActivity;
import ir.rennoza.crm.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs one of six call-screen actions chosen by the action code 0 to 5. Any other code behaves as
 * reject.
 */
public final class CallActionHandler implements Function0<Object> {
    public final int action;
    public final CallActivity activity;

    public CallActionHandler(CallActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        KeyguardManager km;
        switch (this.action) {
            case 0:
                CallActivity speakerActivity = this.activity;
                // toggle the audio route and apply it
                boolean speakerOn = !AudioRouter.speakerOn;
                AudioRouter.appContext = speakerActivity.getApplicationContext();
                AudioRouter.speakerOn = speakerOn;
                if (AudioRouter.enabled) {
                    AudioRouter.applyRouteWithRetries();
                }

                AudioRouter.notifyRouteChanged();
                speakerActivity.refreshUi();
                return Unit.INSTANCE;
            case 1:
                CallActivity hangupActivity = this.activity;
                CallState.notifyActivity("hangup");
                hangupActivity.finishAndRemoveTask();
                return Unit.INSTANCE;
            case 2:
                CallActivity unlockActivity = this.activity;
                CallActionHandler openApp = new CallActionHandler(unlockActivity, 3);
                km = unlockActivity.getSystemService(KeyguardManager.class);
                // The keyguard is dismissed only on API 26 and higher while locked; otherwise the
                // app opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km.isKeyguardLocked()) {
                    km.requestDismissKeyguard(unlockActivity, new KeyguardDismissListener(openApp));
                } else {
                    openApp.invoke();
                }

                return Unit.INSTANCE;
            case 3:
                CallActivity openActivity = this.activity;
                Intent intent = new Intent(openActivity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("voipCall", "open");
                openActivity.startActivity(intent);
                // The call screen closes right after MainActivity is started, carrying the
                // "voipCall" extra.
                openActivity.finishAndRemoveTask();
                return Unit.INSTANCE;
            case 4:
                CallActivity uiActivity = this.activity;
                uiActivity.runOnUiThread(new CallActivityTask(uiActivity, 0));
                return Unit.INSTANCE;
            case 5:
                CallActivity answerActivity = this.activity;
                answerActivity.answerIncomingCall();
                return Unit.INSTANCE;
            default:
                CallActivity rejectActivity = this.activity;
                CallState.notifyActivity("reject");
                rejectActivity.finishAndRemoveTask();
                return Unit.INSTANCE;
        }
    }
}
