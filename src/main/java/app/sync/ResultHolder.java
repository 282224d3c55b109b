package app.sync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Pairs a list with a JSON object; the list is stored as given.
 */
public final class ResultHolder {
   public final List list;
   public final JSONObject json;
   /** The same list, under the name the purchase code reads. */
   public final List items;

   public ResultHolder(List list, JSONObject json) {
      this.list = list;
      this.items = list;
      this.json = json;
   }
}
