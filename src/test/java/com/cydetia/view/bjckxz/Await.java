/*
 * Polls a condition every 20 ms and fails the test after ten seconds. The SDK's HTTP results
 * arrive on other threads, so idling the main looper alone cannot wait for them.
 */
package com.cydetia.view.bjckxz;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/** Waits for what the SDK's HTTP calls do on OkHttp's threads. */
public final class Await {
  private Await() {
  }

  public static void until(String what, BooleanSupplier condition) throws InterruptedException {
    // The condition is checked before the first sleep, so a condition that already holds returns
    // at once.
    for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
    }
  }
}
