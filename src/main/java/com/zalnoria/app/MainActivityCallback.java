/*
 * One class fills two roles: as an ActivityResultCallback it routes a result object to a
 * MainActivity handler chosen by kind, casting it to a file list, a single Uri or a Boolean; as a
 * ResolvingDataSource.Resolver it hands each DataSpec to ZalnoriaMediaService to resolve.
 */
package com.zalnoria.app;

import android.content.ContextWrapper;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;

import java.util.List;

public final class MainActivityCallback implements ActivityResultCallback<Object>, ResolvingDataSource.Resolver {
  // Selects which MainActivity handler receives the result.
  public final int kind;
  /**
   * Must be a MainActivity when onActivityResult is called and a ZalnoriaMediaService when
   * resolveDataSpec is called, or the casts throw ClassCastException.
   */
  public final ContextWrapper wrapper;
  public MainActivityCallback(ContextWrapper wrapper, int kind) {
    this.kind = kind;
    this.wrapper = wrapper;
  }
  @Override public void onActivityResult(Object result) {
    switch (kind) {
      case 0: ((MainActivity) wrapper).onFilesPicked((List<Uri>) result); break;
      case 1: ((MainActivity) wrapper).onFilePicked((Uri) result); break;
      default: {
        // Unboxing throws NullPointerException if result is null.
        boolean granted = (Boolean) result;
        ((MainActivity) wrapper).onAudioPermissionResult(granted);
        break;
      }
    }
  }
  @Override public DataSpec resolveDataSpec(DataSpec dataSpec) {
    return ZalnoriaMediaService.resolveDataSpec((ZalnoriaMediaService) wrapper, dataSpec);
  }
}
