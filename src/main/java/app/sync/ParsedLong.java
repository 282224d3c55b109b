/*
 * Validity flag and parsed Long from parseLongMin, with null when nothing valid was parsed.
 */
package app.sync;

 public final class ParsedLong {
     public final boolean valid;
     public final Long value;

     public ParsedLong(boolean valid, Long value) {
         this.valid = valid;
         this.value = value;
     }
 }
