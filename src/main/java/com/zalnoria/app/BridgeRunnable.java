/*
 * Holds a JSON string from the JavaScript bridges so it can be posted to a thread and handed later
 * to the handler picked by kind. The same activity and payload go to audio, offline, message,
 * event or app-command handlers.
 */
package com.zalnoria.app;

public final class BridgeRunnable implements Runnable {
  // Selects which bridge handler is run with the payload.
  public final int kind;
  public final MainActivity activity;
  public final String json;
  /**
   * The third argument is stored as kind and must match the switch in run; values below 0 or above
   * 9 fall through to the app-command handler.
   */
  public BridgeRunnable(MainActivity activity, String json, int token) { this.kind = token; this.activity = activity; this.json = json; }
  @Override public final void run() {
    switch (kind) {
      case 0: MainActivity.NativeAudioJsBridge.runPlay(activity, json); break;
      case 1: MainActivity.NativeAudioJsBridge.runLoad(activity, json); break;
      case 2: MainActivity.NativeAudioJsBridge.runSetQueue(activity, json); break;
      case 3: MainActivity.NativeAudioJsBridge.runUpdateMetadata(activity, json); break;
      case 4: MainActivity.NativeAudioJsBridge.runSeek(activity, json); break;
      case 5: MainActivity.NativeOfflineJsBridge.runDownload(activity, json); break;
      case 6: MainActivity.NativeOfflineJsBridge.runDelete(activity, json); break;
      case 7: MainActivity$onCreate$15.deliverMessage(activity, json); break;
      case 8: MainActivity.handleJsMessage(activity, json); break;
      case 9: MainActivity.handleJsEvent(activity, json); break;
      default: MainActivity.NativeAppJsBridge.runAppCommand(activity, json); break;
    }
  }
}
