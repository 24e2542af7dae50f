/*
 * Defers one argument to either the activity or the media service as a Runnable; kind decides both
 * the target and how wrapper and arg are cast.
 */
package com.zalnoria.app;

import android.content.ContextWrapper;

public final class SnapshotRunnable implements Runnable {
  // Selects whether the activity or the service handles the argument.
  public final int kind;
  public final ContextWrapper wrapper;
  public final Object arg;
  public SnapshotRunnable(ContextWrapper wrapper, Object arg, int kind) {
    this.kind = kind;
    this.wrapper = wrapper;
    this.arg = arg;
  }
  @Override public final void run() {
    switch (kind) {
      case 0: ((MainActivity) wrapper).applyPlaybackSnapshot((PlaybackSnapshot) arg); break;
      // Any nonzero kind needs a ZalnoriaMediaService wrapper and a String arg, else the casts
      // throw.
      default: ZalnoriaMediaService.handleCommand((ZalnoriaMediaService) wrapper, (String) arg); break;
    }
  }
}
