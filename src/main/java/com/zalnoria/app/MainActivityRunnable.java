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
      case 0: MainActivity.NativeAudioJsBridge.runPause(activity); break;
      case 1: MainActivity.NativeAudioJsBridge.runResume(activity); break;
      case 2: MainActivity.NativeAudioJsBridge.runStop(activity); break;
      case 3: MainActivity.NativeAuthJsBridge.runSignIn(activity); break;
      case 4: MainActivity.NativeAuthJsBridge.runSignOut(activity); break;
      case 5: MainActivity.reloadContent(activity); break;
      case 6: MainActivity.hideSplash(activity); break;
      case 7: MainActivity.showOfflineView(activity); break;
      case 8: MainActivity.showOnlineView(activity); break;
      case 9: MainActivity.retryConnection(activity); break;
      case 10: MainActivity.syncPlayback(activity); break;
      case 11: MainActivity.restoreState(activity); break;
      case 12: MainActivity$registerConnectivityWatcher$cb$1.onNetworkAvailable(activity); break;
      // Any kind outside 0 to 12 runs the network-lost handler; an out-of-range value is not
      // rejected.
      default: MainActivity$registerConnectivityWatcher$cb$1.onNetworkLost(activity); break;
    }
  }
}
