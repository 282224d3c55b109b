package app.sync;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-entity hooks over an outbox entry: build the body, apply changes, revert, store results
 * and name entries.
 */
public interface FieldHandler {
   JSONObject buildBody(OutboxEntry entry) throws IOException, JSONException;

   List quantityChanges(OutboxEntry entry) throws JSONException;

   String displayName(OutboxEntry entry) throws JSONException;

   String getPage();

   void apply(OutboxEntry entry, JSONObject json) throws JSONException;

   void revert(OutboxEntry entry) throws JSONException;

   void onUploaded(OutboxEntry entry, JSONObject json) throws JSONException;

   String endpoint(String baseUrl, OutboxEntry entry);

   int getOrder();
}
