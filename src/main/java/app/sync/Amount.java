package app.sync;

/**
 * A number split into major and minor parts, with an optional scale.
 */
public final class Amount {
   public final long major;
   public final long minor;
   public final Integer scale;
   /** major and minor under the names read when they hold a clock anchor (wall time, time since boot). */
   public final long wallMillis;
   public final long sinceBootMillis;

   public Amount(long major, long minor, Integer scale) {
      this.major = major;
      this.minor = minor;
      this.scale = scale;
      this.wallMillis = major;
      this.sinceBootMillis = minor;
   }
}
