package app.ui;

import android.content.Intent;
import android.view.View;

import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.SetupActivity;

/**
 * Click handler for the main screen's buttons: retry the connection, open the
 * setup screen, or run biometric authentication.
 */
public final class NavClickListener implements View.OnClickListener {
    /**
     * 0 retries the connection, 1 opens setup, and any other value runs biometric authentication.
     */
    public final int kind;

    public final MainActivity activity;

    public NavClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                activity.retryConnection();
                break;
            case 1:
                // Starts SetupActivity on top; this activity is not finished here.
                activity.startActivity(new Intent(activity, SetupActivity.class));
                break;
            default:
                activity.authenticateBiometric();
                break;
        }
    }
}
