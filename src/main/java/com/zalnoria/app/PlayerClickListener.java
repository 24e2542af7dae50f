/*
 * Lets one listener class serve every control of an OfflinePlayerView: each button gets its own
 * instance with its own kind, and a click goes to the matching static handler along with the
 * clicked view.
 */
package com.zalnoria.app;

import android.view.View;

public final class PlayerClickListener implements View.OnClickListener {
  // Selects which player control handles the click.
  public final int kind;
  public final OfflinePlayerView view;
  public PlayerClickListener(OfflinePlayerView view, int kind) {
    this.kind = kind;
    this.view = view;
  }
  @Override public final void onClick(View clicked) {
    switch (kind) {
      case 0: OfflinePlayerView.onPlayPauseClick(view, clicked); break;
      case 1: OfflinePlayerView.onNextClick(view, clicked); break;
      case 2: OfflinePlayerView.onPreviousClick(view, clicked); break;
      case 3: OfflinePlayerView.onCloseClick(view, clicked); break;
      case 4: OfflinePlayerView.onTrackClick(view, clicked); break;
      case 5: OfflinePlayerView.onShuffleClick(view, clicked); break;
      case 6: OfflinePlayerView.onRepeatClick(view, clicked); break;
      // Kinds outside 0 to 6 all reach the queue handler.
      default: OfflinePlayerView.onQueueClick(view, clicked); break;
    }
  }
}
