/*
 * Supplies time values by kind. Kind 1 gives the wall clock in milliseconds and kind 2 gives
 * milliseconds since boot. Kind 0 gives Unit.
 */
package app.sync;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TimeSource implements Function0 {
  public final int kind;

  public TimeSource(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0: {
        return Unit.INSTANCE;
      }
      case 1: {
        long now = System.currentTimeMillis();
        return Long.valueOf(now);
      }
      default: {
        // elapsedRealtime keeps counting through deep sleep and ignores changes to the wall clock.
        long elapsed = SystemClock.elapsedRealtime();
        return Long.valueOf(elapsed);
      }
    }
  }
}
