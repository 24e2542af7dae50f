/*
 * Wraps a MainActivity task that needs no payload as a Runnable picked by kind, so it can be
 * posted and run later. The tasks cover playback controls, sign in and out, reloading, the splash
 * and the online and offline views, retrying, syncing, restoring state and network availability
 * changes.
 */
package com.zalnoria.app;

public final class MainActivityRunnable implements Runnable {
  // Selects which MainActivity task is run.
  public final int kind;
  public final MainActivity activity;
  public MainActivityRunnable(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }
  @Override public final void run() {
    switch (kind) {
      case 0: activity.new NativeAudioJsBridge().runPause(); break;
      case 1: activity.new NativeAudioJsBridge().runPlay(); break;
      // A stop only pauses in this app, as the session player's stop does.
      case 2: activity.new NativeAudioJsBridge().runPause(); break;
      case 3: activity.new NativeAuthJsBridge().startGoogleLoginIfTrusted(); break;
      // Signing out drops the session cookies the sign-in stored.
      case 4: android.webkit.CookieManager.getInstance().removeAllCookies(null); break;
      // Reloading, showing the online view and retrying all reload the start page when online.
      case 5: case 8: case 9: activity.retryOnlineMode(); break;
      case 6: activity.hideSplash(); break;
      case 7: activity.showOfflinePlayer(); break;
      // Syncing hands the page the offline lists again; restoring re-delivers pending sign-in.
      case 10: activity.pushOfflineStateToWeb(null); break;
      case 11: activity.flushPendingMobileAuth(); break;
      case 12: activity.onNetworkChanged(true); break;
      // Any kind outside 0 to 12 runs the network-lost handler; an out-of-range value is not
      // rejected.
      default: activity.onNetworkChanged(false); break;
    }
  }
}
