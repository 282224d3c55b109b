package app.sync;

import java.util.List;

public abstract class SyncModes {
  /**
   * Holds the mode names in the order offline, online, hybrid.
   */
  public static final List MODES = X.i_2.P(new String[] { "offline", "online", "hybrid" });
}
