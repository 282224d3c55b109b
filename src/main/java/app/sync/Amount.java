package app.sync;

/**
 * A number split into major and minor parts, with an optional scale.
 */
public final class Amount {
   public final long major;
   public final long minor;
   public final Integer scale;

   public Amount(long major, long minor, Integer scale) {
      this.major = major;
      this.minor = minor;
      this.scale = scale;
   }
}
