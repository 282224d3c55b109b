/*
 * Holds a request JSON object with its response object, both final and unchecked.
 */
package app.sync;

import org.json.JSONObject;

 public final class JsonPair {
     public final JSONObject request;
     public final JSONObject response;

     public JsonPair(JSONObject request, JSONObject response) {
         this.request = request;
         this.response = response;
     }
 }
