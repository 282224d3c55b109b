/*
 * Holds the eight entity type names, items through printers, in one fixed shared list.
 */
package app.sync;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ItemTypes {
   public static final List itemTypes = CollectionsKt.listOf(
      new String[]{"items", "categories", "units", "options", "modifiers", "customers", "nationalities", "printers"}
   );
}
