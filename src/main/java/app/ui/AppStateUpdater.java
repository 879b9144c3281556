package app.ui;

/**
 * Switches AudioRouter's communication mode from the UI and reports the change to its listener.
 */
public final class AppStateUpdater implements Runnable {
  public final WebBridge holder;
  public final boolean enabled;

  public AppStateUpdater(WebBridge activityHolder, boolean enabled) {
    this.holder = activityHolder;
    this.enabled = enabled;
  }

  @Override // java.lang.Runnable
  public final void run() {
    WebBridge activityHolder = this.holder;
    boolean enabled = this.enabled;
    boolean previousMode = AudioRouter.useCommunicationMode;
    // The application context is stored instead of the activity, so this static field does not
    // keep the activity alive.
    AudioRouter.appContext = activityHolder.activity.getApplicationContext();
    AudioRouter.useCommunicationMode = enabled;
    // The device is re-applied only when one is present, but the listener is notified in every
    // case.
    if (AudioRouter.enabled) {
      AudioRouter.applyRouteWithRetries();
    }
    AudioRouter.notifyRouteChanged();
  }
}
