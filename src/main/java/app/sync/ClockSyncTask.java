/*
 * Runs when the server's time becomes known. It resets the clock state in ApiResponses around the
 * new anchor, persists that anchor, and updates the stored wall-clock offset before notifying the
 * client.
 */
package app.sync;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


// Anchors the clock to a server time and stores the offset when it moved more than two seconds
public final class ClockSyncTask implements Function0 {
  public final long learnedServerTime;
  public final ApiClient api;

  public ClockSyncTask(long learnedServerTime, ApiClient apiClient) {
    this.learnedServerTime = learnedServerTime;
    api = apiClient;
  }

  @Override
  public final Object invoke() {
    ApiResponses.serverTime = learnedServerTime;
    ApiResponses.syncedAt = SystemClock.elapsedRealtime();
    // Resetting lastTime and floorTime lets readings drop back to the new anchor, even when
    // earlier readings ran ahead of it.
    ApiResponses.lastTime = 0L;
    ApiResponses.floorTime = 0L;
    api.storeClockAnchor();
    api.storeConfirmedServerTime();
    // For example, a server time of 100,000 against a system time of 97,000 gives an offset of
    // 3,000. Compared with an old offset of 500, the difference is 2,500, so the new offset is
    // saved. Smaller drift keeps the old value and avoids a write.
    long clockOffset = ApiResponses.serverTime - System.currentTimeMillis();
    if (java.lang.Math.abs(clockOffset - ApiResponses.offset) > 2000L) {
      ApiResponses.offset = clockOffset;
      try {
        api.store.put("clock_offset_milliseconds", String.valueOf(clockOffset));
      } catch (Exception ex) {
        // A failed write is only logged. The in-memory offset has already changed and stays in
        // use.
        QueryBuilder.logError("The clock offset could not be stored: ", ex.getMessage(), "Api");
      }
    }
    // Listeners run last, after the anchor and offset are both in place.
    api.onClockLearned.invoke();
    return Unit.INSTANCE;
  }
}
