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
  public BridgeRunnable(MainActivity activity, String json, int kind) { this.kind = kind; this.activity = activity; this.json = json; }
  @Override public final void run() {
    switch (kind) {
      case 0: activity.new NativeAudioJsBridge().runPlayTrack(json); break;
      case 1: activity.new NativeAudioJsBridge().runSetPlaybackOptions(json); break;
      case 2: activity.new NativeAudioJsBridge().runSetQueue(json); break;
      case 3: activity.new NativeAudioJsBridge().applyEffects(json); break;
      case 4: activity.new NativeAudioJsBridge().seekTo(Long.parseLong(json)); break;
      case 5: activity.new NativeOfflineJsBridge().startTrackDownload(json); break;
      case 6: activity.new NativeOfflineJsBridge().removeTrackIfTrusted(json); break;
      // 7 to 9 hand a message or event to the page through the session-action hook.
      case 7: case 8: case 9: {
        kotlin.jvm.functions.Function1<String, kotlin.Unit> hook = ZalnoriaMediaService.Companion.getOnSessionAction();
        if (hook != null) hook.invoke(json);
        break;
      }
      default: activity.new NativeAppJsBridge().openUpdateDownload(json); break;
    }
  }
}
