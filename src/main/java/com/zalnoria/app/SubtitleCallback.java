/*
 * apply turns a CuesWithTiming into a subtitle through CuesWithTimingSubtitle's constructor, as
 * a one-item list; onActivityResult passes a Boolean grant to a static MainActivity handler that
 * needs no instance.
 */
package com.zalnoria.app;

import androidx.activity.result.ActivityResultCallback;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.CuesWithTimingSubtitle;

import com.google.common.base.Function;

public final class SubtitleCallback implements ActivityResultCallback<Object>, Function<Object, Object> {
  @Override public Object apply(Object cuesWithTiming) {
    return new CuesWithTimingSubtitle(java.util.Collections.singletonList((CuesWithTiming) cuesWithTiming));
  }
  @Override public void onActivityResult(Object granted) {
    MainActivity.onNotificationPermissionResult((Boolean) granted);
  }
}
