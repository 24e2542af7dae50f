/*
 * Defers a ZalnoriaMediaService task as a Runnable: kind 0 finishes detaching the mobile engine,
 * and any other kind runs the network recovery for the service.
 */
package com.zalnoria.app;

public final class ServiceRunnable implements Runnable {
  // Selects which service task is run.
  public final int kind;
  public final ZalnoriaMediaService service;
  public ServiceRunnable(ZalnoriaMediaService service, int kind) {
    this.kind = kind;
    this.service = service;
  }
  @Override public final void run() {
    switch (kind) {
      case 0: ZalnoriaMediaService.finishDetachMobileEngine(service); break;
      default: NetworkRecoveryCallback.Companion.runNetworkRecovery(service); break;
    }
  }
}
