/*
 * Pairs a list with a JSONObject so that a method can return both as one value.
 */
package app.sync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ResultHolder {
   public final List list;
   public final JSONObject json;

   public ResultHolder(List list, JSONObject json) {
      this.list = list;
      this.json = json;
   }
}
