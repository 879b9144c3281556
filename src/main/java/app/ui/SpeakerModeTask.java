package app.ui;

/**
 * Turns AudioRouter's speaker routing on or off from the page and reports the change to its listeners.
 */
public final class SpeakerModeTask implements Runnable {
  public final WebBridge bridge;
  public final boolean speakerOn;

  public SpeakerModeTask(WebBridge bridge, boolean speakerOn) {
    this.bridge = bridge;
    this.speakerOn = speakerOn;
  }

  @Override
  public final void run() {
    // The application context is stored instead of the activity, so this static field does not
    // keep the activity alive.
    AudioRouter.appContext = this.bridge.activity.getApplicationContext();
    AudioRouter.speakerOn = this.speakerOn;
    // The route is re-applied only while call routing is enabled, but the listeners are notified
    // in every case.
    if (AudioRouter.enabled) {
      AudioRouter.applyRouteWithRetries();
    }
    AudioRouter.notifyRouteChanged();
  }
}
