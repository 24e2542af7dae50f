/*
 * Runs one of two bitmap loaders for ZalnoriaMediaService as a Callable, so it can be submitted to
 * an executor, and returns the loader's result.
 */
package com.zalnoria.app;

import java.io.Serializable;
import java.util.concurrent.Callable;

public final class BitmapCallable implements Callable {
  // 0 loads from a string source, anything else decodes raw bytes.
  public final int kind;
  public final ZalnoriaMediaService service;
  public final Serializable arg;
  public BitmapCallable(ZalnoriaMediaService service, Serializable arg, int kind) {
    this.kind = kind;
    this.service = service;
    this.arg = arg;
  }
  @Override public final Object call() {
    switch (kind) {
      case 0: return ArtworkBitmapLoader.Companion.loadArtworkByUrl(service, (String) arg);
      // arg must be a byte[] here and a String for kind 0, since it is cast to match kind.
      default: return ArtworkBitmapLoader.Companion.decodeArtworkBytes(service, (byte[]) arg);
    }
  }
}
