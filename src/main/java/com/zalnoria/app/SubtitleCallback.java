/*
 * apply_2 turns a CuesWithTiming into a subtitle through CuesWithTimingSubtitle's constructor,
 * as a one-item list; c passes a Boolean grant to a static MainActivity handler that needs no
 * instance.
 */
package com.zalnoria.app;

import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.CuesWithTimingSubtitle;

public final class SubtitleCallback implements d.b_2, C0.e_2 {
  @Override public Object apply_2(Object cuesWithTiming) {
    return new CuesWithTimingSubtitle(java.util.Collections.singletonList((CuesWithTiming) cuesWithTiming));
  }
  @Override public void c(Object granted) {
    MainActivity.onStandalonePermissionResult((Boolean) granted);
  }
}
