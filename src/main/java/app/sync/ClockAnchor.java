package app.sync;

/**
 * A server time anchored to milliseconds since boot, with its boot count.
 */
public final class ClockAnchor {
   public final long wallMillis;
   public final long sinceBootMillis;
   public final Integer bootCount;

   public ClockAnchor(long wallMillis, long sinceBootMillis, Integer bootCount) {
      this.wallMillis = wallMillis;
      this.sinceBootMillis = sinceBootMillis;
      this.bootCount = bootCount;
   }
}
