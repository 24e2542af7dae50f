/*
 * Adapts a WebView ValueCallback<String> to a MainActivity handler chosen by kind, passing on the
 * received string with the stored activity.
 */
package com.zalnoria.app;

import android.webkit.ValueCallback;

public final class StringCallbackAdapter implements ValueCallback<String> {
  // Selects which MainActivity handler receives the value.
  public final int kind;
  public final MainActivity activity;
  public StringCallbackAdapter(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
  @Override public final void onReceiveValue(String response) {
    // Only 0 is matched; any other kind, negatives included, goes to the sign-in error handler.
    switch (kind) {
      case 0: activity.handleUserApplyResult(response); break;
      default: activity.handleAuthErrorApplyResult(response); break;
    }
  }
}
