/*
 * The three sync mode names, as a read-only list.
 */
package app.sync;

import java.util.List;

public abstract class SyncModes {
  public static final List MODES = kotlin.collections.CollectionsKt.listOf(new String[] { "offline", "online", "hybrid" });
}
