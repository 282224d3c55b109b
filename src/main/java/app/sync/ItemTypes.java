package app.sync;

import java.util.List;

import app.collections.Lists;

public abstract class ItemTypes {
   /**
    * Plural names of the synced entity kinds, plus printers.
    */
   public static final List itemTypes = Lists.listOf(
      new String[]{"items", "categories", "units", "options", "modifiers", "customers", "nationalities", "printers"}
   );
}
