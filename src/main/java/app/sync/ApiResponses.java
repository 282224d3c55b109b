/*
 * Shared static helpers for the sync layer. One group builds the JSON response shapes: the
 * English/Arabic message objects, success envelopes and failure envelopes. Another group keeps a
 * process-wide clock. ClockSyncTask writes a server anchor into the volatile fields, and
 * currentTime and currentSync read them under the class lock. The result is a timestamp that
 * follows the server once an anchor exists and never moves backwards between readings.
 */
package app.sync;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiResponses {
  /**
   * Server time in milliseconds, captured at the moment given by syncedAt.
   */
  public static volatile long serverTime;
  /**
   * The elapsedRealtime value at which serverTime was captured. Any negative value means no anchor
   * has been set yet.
   */
  public static volatile long syncedAt = -1L;
  public static volatile long offset; // serverTime minus system clock
  public static volatile long lastTime; // last timestamp returned
  public static volatile long floorTime; // minimum permitted timestamp
  /**
   * May be null. It is passed through unchanged into every ClockReading and ClockAnchor.
   */
  public static volatile Integer bootCount;

  /**
   * The wall clock for readings that have no anchor. It is held in a field so a different
   * TimeSource can be swapped in.
   */
  public static volatile TimeSource wallClock = new TimeSource(1);
  /**
   * Monotonic time since boot, used to measure how far the clock has moved past the anchor.
   */
  public static volatile TimeSource elapsedClock = new TimeSource(2);

  // Error message in English and Arabic
  public static final JSONObject bilingualMessage(String en, String ar) {
    try {
      Intrinsics.checkNotNullParameter(en, "en");
      Intrinsics.checkNotNullParameter(ar, "ar");
      JSONObject message = new JSONObject().put("en", en).put("ar", ar);
      Intrinsics.checkNotNullExpressionValue(message, "put(...)");
      return message;
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  /**
   * The lock makes reading and updating lastTime one step for concurrent callers. Without it, two
   * threads could each see the old lastTime and return readings out of order.
   */
  public static final synchronized ClockReading currentTime() {
    boolean synced = false;
    long elapsed = ((Number) elapsedClock.invoke()).longValue();
    // Fallback reading without an anchor: the wall clock corrected by the stored offset, but never
    // below floorTime.
    long time = Math.max(((Number) wallClock.invoke()).longValue() + offset, floorTime);
    // The anchor is used only while elapsed has not gone below syncedAt. For example, with
    // serverTime 50,000, syncedAt 1,000 and elapsed 4,000, time becomes 53,000. A smaller elapsed,
    // such as after a restart of the boot counter, falls back to the wall clock. Note that
    // floorTime does not apply on the anchored path.
    if (syncedAt >= 0L && elapsed >= syncedAt) {
      time = serverTime + (elapsed - syncedAt);
      synced = true;
    }
    long reading = lastTime = (time < lastTime) ? lastTime : time; // reading can only move forward unless another successful sync anchor replaces the last value
    return new ClockReading(reading, bootCount, elapsed, synced);
  }

  public static final JSONObject success(JSONObject data) {
    try {
      // Success envelope: success true, an empty errors array, and the caller's data.
      JSONObject response = new JSONObject().put("success", true).put("errors", new JSONArray()).put("data", data);
      Intrinsics.checkNotNullExpressionValue(response, "put(...)");
      return response;
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  /**
   * Failure envelope: success false, the given errors in order, and an empty data object. With no
   * arguments, the errors array is empty.
   */
  public static final JSONObject failure(JSONObject... errors) {
    try {
      JSONArray errorList = new JSONArray();
      for (JSONObject error : errors) {
        errorList.put(error);
      }
      JSONObject response = new JSONObject().put("success", false).put("errors", errorList).put("data", new JSONObject());
      Intrinsics.checkNotNullExpressionValue(response, "put(...)");
      return response;
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  public static final JSONObject unreachableError() {
    return bilingualMessage("Could not reach the server. Please try again.", "تعذر الوصول إلى الخادم. يرجى المحاولة مرة أخرى.");
  }

  public static final boolean isRetryable(int status) {
    // Status 0 means no usable answer arrived, 408 is a timeout and 429 is rate limiting. These,
    // like any 5xx, are retryable. For example, 404 gives false and 503 gives true.
    return status == 0 || status == 408 || status == 429 || status >= 500;
  }

  public static final JSONObject noTerminalError() {
    return bilingualMessage("This device has no terminal for this company. Refresh the data first.", "لا يوجد جهاز طرفي لهذه الشركة على هذا الجهاز. حدّث البيانات أولًا.");
  }

  public static final synchronized ClockAnchor currentSync() {
    // Returns null until an anchor has been stored.
    if (syncedAt < 0L) return null;
    return new ClockAnchor(serverTime, syncedAt, bootCount);
  }

  public static final JSONObject bilingual(String en, String ar) {
    return bilingualMessage(en, ar);
  }

  public static final JSONObject message(String en, String ar) {
    return bilingualMessage(en, ar);
  }

  public static final JSONObject error(String en, String ar) {
    return bilingualMessage(en, ar);
  }

  public static final JSONObject text(String en, String ar) {
    return bilingualMessage(en, ar);
  }

  public static final JSONObject noTerminal() {
    return noTerminalError();
  }

  public static final ClockReading now() {
    return currentTime();
  }

  /** Status 0 is what ApiClient reports when no usable answer came back. */
  public static final boolean isNetworkError(int status) {
    return status == 0;
  }

  /**
   * Throws the caught throwable unchanged. The unchecked generic cast lets a checked exception
   * such as JSONException leave a method that does not declare it, without wrapping it.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
