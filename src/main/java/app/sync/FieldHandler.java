package app.sync;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-field hooks over an outbox entry: build the request, apply defaults, validate, apply results
 * and report errors.
 */
public interface FieldHandler {
   JSONObject buildRequest(OutboxEntry entry) throws IOException, JSONException;

   List getErrors(OutboxEntry entry) throws JSONException;

   String formatError(OutboxEntry entry) throws JSONException;

   String getPage();

   void applyDefaults(OutboxEntry entry, JSONObject json) throws JSONException;

   void validate(OutboxEntry entry) throws JSONException;

   void applyResult(OutboxEntry entry, JSONObject json) throws JSONException;

   String normalize(String value, OutboxEntry entry);

   int getOrder();

   default JSONObject buildBody(OutboxEntry entry) throws IOException, JSONException {
      return buildRequest(entry);
   }

   default List quantityChanges(OutboxEntry entry) throws JSONException {
      return getErrors(entry);
   }

   default String displayName(OutboxEntry entry) throws JSONException {
      return formatError(entry);
   }

   default void apply(OutboxEntry entry, JSONObject json) throws JSONException {
      applyDefaults(entry, json);
   }

   default String endpoint(String value, OutboxEntry entry) {
      return normalize(value, entry);
   }

   default void onUploaded(OutboxEntry entry, JSONObject json) throws JSONException {
      applyResult(entry, json);
   }
}
