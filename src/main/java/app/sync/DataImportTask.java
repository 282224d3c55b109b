/*
 * Imports a downloaded JSONArray into the local database for one company. Kind 0 treats the
 * entries as customers. It inserts or updates each one and adds its embedded nationality. Any
 * other kind treats them as items. It upserts each item and adds its embedded category, unit and
 * modifiers. Records that arrive from the server are stored as already uploaded.
 */
package app.sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DataImportTask implements Function0 {
  public final int kind;
  public final JSONArray items;
  public final OutboxStore repository;
  public final String companyUuid;

  public DataImportTask(JSONArray items, OutboxStore repository, String companyUuid, int kind) {
    this.kind = kind;
    this.items = items;
    this.repository = repository;
    this.companyUuid = companyUuid;
  }

  @Override
  public final Object invoke() {
    try {
      switch (this.kind) {
        // Entries are processed in array order. A JSON error on any entry stops the import, and
        // entries already written stay written.
        case 0: {
          JSONArray customers = items;
          int count = customers.length();
          for (int index = 0; index < count; ++index) {
            JSONObject customer = customers.getJSONObject(index);
            String customerUuid = customer.getString("uuid");
            LocalDatabaseHelper database = repository.database;
            // Looks the uuid up first to choose between INSERT and UPDATE.
            String existing = database.queryString("SELECT uuid FROM customers WHERE uuid = ?", new String[] { customerUuid });
            String company = companyUuid;
            if (existing == null) {
              // A new row is marked uploaded = 1 because it came from the server and needs no
              // upload.
              database.execute("INSERT INTO customers (uuid, company_uuid, data, uploaded) VALUES (?, ?, ?, 1)", customerUuid, company, customer.toString());
            } else {
              // Updating replaces the data and clears any earlier upload errors. company_uuid is
              // left unchanged.
              database.execute("UPDATE customers SET data = ?, uploaded = 1, upload_errors = '[]' WHERE uuid = ?", customer.toString(), customerUuid);
            }
            JSONObject nationality = customer.optJSONObject("nationality");
            // INSERT OR IGNORE keeps an existing nationality row as it is. Only unseen uuids are
            // added.
            if (nationality != null) database.execute("INSERT OR IGNORE INTO nationalities (uuid, company_uuid, data) VALUES (?, ?, ?)", nationality.getString("uuid"), company, nationality.toString());
          }
          return Unit.INSTANCE;
        }
      }
      // The item path is used for every kind other than 0.
      JSONArray allItems = items;
      int length = allItems.length();
      for (int i = 0; i < length; i++) {
        JSONObject item = allItems.getJSONObject(i);
        Intrinsics.checkNotNull(item);
        OutboxStore store = repository;
        String company = companyUuid;
        // The item itself is upserted through the store. Its related records below are only ever
        // inserted when new, never updated. For example, an item with a category, a unit and two
        // modifiers leads to one upsert and up to four inserts.
        store.upsertRecord("items", company, item);
        LocalDatabaseHelper database = store.database;
        JSONObject category = item.optJSONObject("category");
        if (category != null) {
          database.execute("INSERT OR IGNORE INTO categories (uuid, company_uuid, data) VALUES (?, ?, ?)", category.getString("uuid"), company, category.toString());
        }
        JSONObject unit = item.optJSONObject("unit");
        if (unit != null) {
          database.execute("INSERT OR IGNORE INTO units (uuid, company_uuid, data) VALUES (?, ?, ?)", unit.getString("uuid"), company, unit.toString());
        }
        JSONArray modifiers = item.optJSONArray("modifiers");
        if (modifiers == null) {
          // A missing modifiers array is treated as empty, so the loop below does nothing.
          modifiers = new JSONArray();
        }
        int modifierCount = modifiers.length();
        for (int modifierIndex = 0; modifierIndex < modifierCount; modifierIndex++) {
          JSONObject modifier = modifiers.getJSONObject(modifierIndex);
          database.execute("INSERT OR IGNORE INTO modifiers (uuid, company_uuid, data) VALUES (?, ?, ?)", modifier.getString("uuid"), company, modifier.toString());
        }
      }
      return Unit.INSTANCE;
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
