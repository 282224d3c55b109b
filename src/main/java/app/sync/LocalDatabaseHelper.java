/*
 * Defines the SQLite schema of the local store and wraps it with small helpers for settings,
 * single-value queries, counted updates and transactions. SQLiteOpenHelper drives the lifecycle:
 * onConfigure switches on write-ahead logging, then onCreate, onUpgrade or onDowngrade build the
 * tables, and onOpen copies a non-empty RecoveryState.brokenPath into the settings table. That
 * settings key, broken_database_file, is the state shared by recovery: getDamagedDatabaseError
 * reads it to build a bilingual notice, and startFresh deletes it once a confirmation word
 * matches. Most data tables keep each record as JSON text in a data column, keyed by uuid and
 * indexed by company_uuid. The short-named methods at the end only forward to the helpers above
 * them.
 */
package app.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

/**
 * The device's local database: settings, the session, cached company data
 * and the records waiting to be sent.
 */
public final class LocalDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Every argument goes straight to SQLiteOpenHelper; the error handler is what the platform
     * calls when SQLite reports the file as corrupt.
     */
    public LocalDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                    DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * The platform calls this after onCreate or onUpgrade, so the settings table already exists
     * here. Clearing brokenPath afterwards means a later open in the same process does not write
     * the note again, and INSERT OR REPLACE overwrites any older note because key is the primary
     * key.
     */
    @Override
    public void onOpen(SQLiteDatabase database) {
        // If a damaged database was set aside at startup, remember its file
        // in the settings of the new one.
        if (RecoveryState.brokenPath.length() > 0) {
            database.execSQL("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)",
                    new String[]{"broken_database_file", RecoveryState.brokenPath});
            RecoveryState.brokenPath = "";
        }
    }

    /**
     * Runs before the schema is created or upgraded; write-ahead logging lets reads go on while a
     * write is in progress.
     */
    @Override
    public void onConfigure(SQLiteDatabase database) {
        database.enableWriteAheadLogging();
    }

    /**
     * Clears the damaged-database note once one of the accepted confirmation
     * words is typed, and answers with the file that had been kept.
     */
    public JSONObject startFresh(String confirmation) {
        // Any exception below, from the database or from a null confirmation, ends in the generic
        // failure answer in the catch block instead of reaching the caller.
        try {
            // An empty note means no damaged file was recorded, so there is nothing to confirm.
            String note = getSetting("broken_database_file", "");
            if (note.isEmpty())
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "The data on this device is not damaged.",
                        "البيانات على هذا الجهاز غير تالفة."));
            // The typed word is trimmed and lower-cased with the root locale before the lookup, so
            // " WORD " is compared as "word" and the device language cannot change the letters.
            if (!RecoveryState.startOptions.contains(confirmation.trim().toLowerCase(Locale.ROOT)))
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Type the confirmation word exactly as shown.",
                        "اكتب كلمة التأكيد كما هي تمامًا."));
            // Only the note is removed; the kept file and every other table stay as they were, and
            // getDamagedDatabaseError returns null from now on.
            execute("DELETE FROM settings WHERE key = ?", "broken_database_file");
            // The path that was noted is returned so the caller can still show where the damaged
            // file lies.
            return ApiResponses.success(new JSONObject().put("file", note));
        } catch (Exception failure) {
            // Only the exception message is logged, and the user gets the same message in both
            // languages whatever went wrong.
            Log.w("Database", "The device could not start fresh: " + failure.getMessage());
            return ApiResponses.failure(ApiResponses.bilingualMessage(
                    "This device could not start fresh. Try again.",
                    "تعذر البدء من جديد على هذا الجهاز. حاول مرة أخرى."));
        }
    }

    /**
     * Tells the owner the local database was damaged and where the damaged
     * file was kept. Null when there is nothing to report.
     */
    public JSONObject getDamagedDatabaseError() {
        // Reads the same key that onOpen writes and startFresh deletes.
        String note = getSetting("broken_database_file", "");
        if (note.isEmpty()) return null;
        // The stored path is placed inside both the English and the Arabic text, so the notice
        // always names the exact file.
        return ApiResponses.bilingualMessage(
                "The data on this device was damaged and may still hold sales "
                        + "that were not sent. It was kept in " + note + ". Send "
                        + "that file to Sampleco support to recover them, or start "
                        + "fresh on this device.",
                "تلفت البيانات على هذا الجهاز وقد تحتوي على مبيعات لم تُرسل بعد. "
                        + "حُفظت في " + note + ". أرسل هذا الملف إلى دعم سامبلكو "
                        + "لاستعادتها، أو ابدأ من جديد على هذا الجهاز.");
    }

    /**
     * Every statement uses IF NOT EXISTS, which is why onUpgrade and onDowngrade can run this
     * whole method again on a filled database without harm.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        // The CHECK on id lets the session table hold at most one row, the one with id 1.
        database.execSQL("CREATE TABLE IF NOT EXISTS session (id INTEGER PRIMARY KEY CHECK (id = 1), token BLOB NOT NULL, user TEXT NOT NULL)");
        // The listed column defaults to 1, and hasPermission only looks at companies whose listed
        // is 1.
        database.execSQL("CREATE TABLE IF NOT EXISTS companies (uuid TEXT PRIMARY KEY, data TEXT NOT NULL, permissions TEXT NOT NULL, active_subscription INTEGER NOT NULL, owned INTEGER NOT NULL, discount TEXT, zatca TEXT, listed INTEGER NOT NULL DEFAULT 1, synced_at TEXT)");
        // One terminal per company on this device.
        database.execSQL("CREATE TABLE IF NOT EXISTS terminals (company_uuid TEXT PRIMARY KEY, uuid TEXT NOT NULL UNIQUE, number INTEGER NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS items (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS items_company_uuid ON items (company_uuid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS categories (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS categories_company_uuid ON categories (company_uuid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS units (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS units_company_uuid ON units (company_uuid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS options (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS options_company_uuid ON options (company_uuid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS modifiers (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS modifiers_company_uuid ON modifiers (company_uuid)");
        // New outbox rows start with no image file, no errors ('[]') and sent 0, so a row inserted
        // with only the required columns counts as not yet sent.
        database.execSQL("CREATE TABLE IF NOT EXISTS outbox (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, entity TEXT NOT NULL, entity_uuid TEXT NOT NULL, parent_uuid TEXT NOT NULL DEFAULT '', action TEXT NOT NULL, data TEXT NOT NULL, image_file TEXT NOT NULL DEFAULT '', created_by_uuid TEXT NOT NULL DEFAULT '', upload_errors TEXT NOT NULL DEFAULT '[]', sent INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE INDEX IF NOT EXISTS outbox_entity_uuid ON outbox (entity_uuid)");
        // Customers default to uploaded 1, while invoices and card payments below default to
        // uploaded 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS customers (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 1, upload_errors TEXT NOT NULL DEFAULT '[]', created_by_uuid TEXT NOT NULL DEFAULT '', sent INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE INDEX IF NOT EXISTS customers_company_uuid ON customers (company_uuid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS nationalities (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS nationalities_company_uuid ON nationalities (company_uuid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS countries (uuid TEXT PRIMARY KEY, data TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS printers (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS printers_company_uuid ON printers (company_uuid)");
        // Invoices issued on this device, numbered per terminal.
        database.execSQL("CREATE TABLE IF NOT EXISTS invoices (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, terminal_uuid TEXT NOT NULL, sequence INTEGER NOT NULL, number TEXT NOT NULL, issued_at TEXT NOT NULL, data TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0, upload_errors TEXT NOT NULL DEFAULT '[]', clock_boot_id INTEGER, clock_since_boot_milliseconds INTEGER NOT NULL DEFAULT 0, clock_confirmed INTEGER NOT NULL DEFAULT 1, UNIQUE (terminal_uuid, sequence))");
        database.execSQL("CREATE INDEX IF NOT EXISTS invoices_company_uuid ON invoices (company_uuid)");
        database.execSQL("CREATE INDEX IF NOT EXISTS invoices_company_sequence ON invoices (company_uuid, sequence)");
        database.execSQL("CREATE INDEX IF NOT EXISTS invoices_company_issued_at ON invoices (company_uuid, issued_at)");
        database.execSQL("CREATE INDEX IF NOT EXISTS invoices_uploaded ON invoices (uploaded)");
        database.execSQL("CREATE INDEX IF NOT EXISTS customers_uploaded ON customers (uploaded)");
        // Payment terminals and countries have no company_uuid, so they are shared by every
        // company on the device.
        database.execSQL("CREATE TABLE IF NOT EXISTS payment_terminals (uuid TEXT PRIMARY KEY, data TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS card_payments (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, invoice_uuid TEXT, kind TEXT NOT NULL, rrn TEXT NOT NULL DEFAULT '', payment_terminal_id TEXT NOT NULL DEFAULT '', data TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0, upload_errors TEXT NOT NULL DEFAULT '[]', clock_boot_id INTEGER, clock_since_boot_milliseconds INTEGER NOT NULL DEFAULT 0, clock_confirmed INTEGER NOT NULL DEFAULT 1)");
        database.execSQL("CREATE INDEX IF NOT EXISTS card_payments_invoice_uuid ON card_payments (invoice_uuid)");
        database.execSQL("CREATE INDEX IF NOT EXISTS card_payments_company_uuid ON card_payments (company_uuid)");

        database.execSQL("CREATE TABLE IF NOT EXISTS zatca_integrations (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, terminal_uuid TEXT NOT NULL, environment TEXT NOT NULL, data TEXT NOT NULL, private_key BLOB NOT NULL, expires_at TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, uploaded INTEGER NOT NULL DEFAULT 0, upload_errors TEXT NOT NULL DEFAULT '[]')");
        database.execSQL("CREATE INDEX IF NOT EXISTS zatca_integrations_company_uuid ON zatca_integrations (company_uuid)");
        // Each pair of integration and invoice counter can appear only once, so inserting a
        // repeated counter for one integration fails.
        database.execSQL("CREATE TABLE IF NOT EXISTS zatca_attempts (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, invoice_uuid TEXT NOT NULL, integration_uuid TEXT NOT NULL, invoice_counter INTEGER NOT NULL, invoice_hash TEXT NOT NULL, data TEXT NOT NULL, answered INTEGER NOT NULL DEFAULT 0, success INTEGER NOT NULL DEFAULT 0, uploaded INTEGER NOT NULL DEFAULT 0, upload_errors TEXT NOT NULL DEFAULT '[]', UNIQUE (integration_uuid, invoice_counter))");
        database.execSQL("CREATE INDEX IF NOT EXISTS zatca_attempts_invoice_uuid ON zatca_attempts (invoice_uuid)");

        database.execSQL("CREATE TABLE IF NOT EXISTS suppliers (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS suppliers_company_uuid ON suppliers (company_uuid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS purchases (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS purchases_company_uuid ON purchases (company_uuid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS stock_counts (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS stock_counts_company_uuid ON stock_counts (company_uuid)");

        database.execSQL("CREATE TABLE IF NOT EXISTS expense_categories (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS expense_categories_company_uuid ON expense_categories (company_uuid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS expenses (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS expenses_company_uuid ON expenses (company_uuid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS foreign_sales (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS foreign_sales_company_uuid ON foreign_sales (company_uuid)");

        database.execSQL("CREATE TABLE IF NOT EXISTS employees (uuid TEXT PRIMARY KEY, company_uuid TEXT NOT NULL, data TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS employees_company_uuid ON employees (company_uuid)");

        // When each collection of a company last changed.
        database.execSQL("CREATE TABLE IF NOT EXISTS sync_marks (company_uuid TEXT NOT NULL, collection TEXT NOT NULL, changed_at TEXT NOT NULL, PRIMARY KEY (company_uuid, collection))");
    }

    /**
     * The platform's default onDowngrade throws, which would leave the app unable to open its
     * data; running onCreate instead keeps every row of an older app's newer schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // onCreate only adds what is missing; the existing tables are kept.
        onCreate(database);
    }

    /**
     * Each block runs only when the stored version is below its number, so an upgrade from version
     * 3 runs all of them in order, while one from version 10 runs only the last. onCreate must run
     * before the blocks because they copy rows into printers and outbox, which may not exist yet.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The obsolete table from before version 4 is removed.
        if (oldVersion < 4) database.execSQL("DROP TABLE IF EXISTS terminal_payments");
        // onCreate only adds tables that are missing; new columns are added
        // here, so an update never loses the records waiting to be sent.
        onCreate(database);
        if (oldVersion < 5) {
            // Customers gained created_by_uuid; add it where missing.
            boolean known = false;
            // Reading the column list first matters because a table that onCreate has just made
            // already has the column, and adding it again would fail with a duplicate column
            // error.
            try (Cursor cursor = database.rawQuery("PRAGMA table_info(customers)", null)) {
                while (cursor.moveToNext())
                    if ("created_by_uuid".equals(cursor.getString(cursor.getColumnIndexOrThrow("name"))))
                        known = true;
            }
            // SQLite only accepts a NOT NULL column added by ALTER TABLE when it has a non-null
            // default, hence the empty-string default.
            if (!known) database.execSQL("ALTER TABLE customers ADD COLUMN created_by_uuid TEXT NOT NULL DEFAULT ''");

            // Printers kept in the old system_printers table move into printers.
            boolean oldPrintersExist = false;
            // A row in sqlite_master with this name shows the old table is still there;
            // moveToFirst is false when it is not.
            try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'system_printers'", null)) {
                oldPrintersExist = cursor.moveToFirst();
            }
            if (oldPrintersExist) {
                // INSERT OR IGNORE skips any printer whose uuid already exists in printers, so
                // running this step over partly moved data does not fail.
                database.execSQL("INSERT OR IGNORE INTO printers (uuid, company_uuid, data) SELECT uuid, company_uuid, data FROM system_printers");
                // The old table is dropped only after its rows have been copied.
                database.execSQL("DROP TABLE system_printers");
            }
        }
        if (oldVersion < 6) {
            // Invoices and card payments gained the clock columns; add those
            // that are missing.
            java.util.List<String> existing = new java.util.ArrayList<>();
            // All column names of invoices are gathered once, so each of the three clock columns
            // below is added only when it is missing.
            try (Cursor cursor = database.rawQuery("PRAGMA table_info(invoices)", null)) {
                while (cursor.moveToNext()) existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
            if (!existing.contains("clock_boot_id")) database.execSQL("ALTER TABLE invoices ADD COLUMN clock_boot_id INTEGER");
            // As with the columns above, the NOT NULL clock columns need their defaults for ALTER
            // TABLE to succeed on rows that already exist.
            if (!existing.contains("clock_since_boot_milliseconds")) database.execSQL("ALTER TABLE invoices ADD COLUMN clock_since_boot_milliseconds INTEGER NOT NULL DEFAULT 0");
            if (!existing.contains("clock_confirmed")) database.execSQL("ALTER TABLE invoices ADD COLUMN clock_confirmed INTEGER NOT NULL DEFAULT 1");

            java.util.List<String> paymentFields = new java.util.ArrayList<>();
            // card_payments is checked on its own, since either table may already have some of the
            // clock columns and not others.
            try (Cursor cursor = database.rawQuery("PRAGMA table_info(card_payments)", null)) {
                while (cursor.moveToNext()) paymentFields.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
            if (!paymentFields.contains("clock_boot_id")) database.execSQL("ALTER TABLE card_payments ADD COLUMN clock_boot_id INTEGER");
            if (!paymentFields.contains("clock_since_boot_milliseconds")) database.execSQL("ALTER TABLE card_payments ADD COLUMN clock_since_boot_milliseconds INTEGER NOT NULL DEFAULT 0");
            if (!paymentFields.contains("clock_confirmed")) database.execSQL("ALTER TABLE card_payments ADD COLUMN clock_confirmed INTEGER NOT NULL DEFAULT 1");
        }

        if (oldVersion < 9) {
            // Pending catalog_changes rows move into the outbox before the
            // old table is dropped.
            boolean oldQueueExists = false;
            try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'catalog_changes'", null)) {
                oldQueueExists = cursor.moveToFirst();
            }
            if (oldQueueExists) {
                // Copying in rowid order keeps the old queue's insert order in the outbox, and the
                // sent column is left out so every moved row starts with sent 0.
                database.execSQL("INSERT OR IGNORE INTO outbox (uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors) SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors FROM catalog_changes ORDER BY rowid");
                // The old queue is dropped only after its pending rows have been copied.
                database.execSQL("DROP TABLE catalog_changes");
            }
        }

        if (oldVersion < 15) {
            // The outbox and customers gained the sent column; add it where missing.
            for (String table : new String[]{"outbox", "customers"}) {
                boolean known = false;
                try (Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                    while (cursor.moveToNext())
                        if ("sent".equals(cursor.getString(cursor.getColumnIndexOrThrow("name"))))
                            known = true;
                }
                // Existing rows receive sent 0 through the default, so none of them counts as sent
                // after the upgrade.
                if (!known) database.execSQL("ALTER TABLE " + table + " ADD COLUMN sent INTEGER NOT NULL DEFAULT 0");
            }
        }
    }

    public void putSetting(String key, String value) {
        // INSERT OR REPLACE makes this an upsert: writing a key a second time replaces its value.
        getWritableDatabase().execSQL(
                "INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)",
                new String[]{key, value});
    }

    public String getSetting(String key, String fallback) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM settings WHERE key = ?", new String[]{key})) {
            // The fallback comes back only when the key has no row; a stored value cannot be null
            // because the column is NOT NULL.
            return cursor.moveToFirst() ? cursor.getString(0) : fallback;
        }
    }

    /**
     * Runs the task inside a single transaction and returns its result. The
     * transaction is rolled back when the task throws.
     */
    public <T> T runInTransaction(Function0<T> task) {
        // The transaction belongs to the writable database shared by every other helper in this
        // class, so their calls made inside the task become part of it.
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            T result = task.invoke();
            // Only reached when the task returns normally; if it throws, the transaction is never
            // marked successful.
            database.setTransactionSuccessful();
            return result;
        } finally {
            // Commits when the transaction was marked successful and rolls back otherwise, while
            // any exception still reaches the caller.
            database.endTransaction();
        }
    }

    public void execute(String sql, Object... values) {
        // execSQL returns nothing, so this is for writes whose row count is not needed;
        // executeUpdate reports the count.
        getWritableDatabase().execSQL(sql, values);
    }

    /** Runs an UPDATE or DELETE and reports how many rows it touched. */
    public int executeUpdate(String sql, Object... values) {
        try (SQLiteStatement statement = getWritableDatabase().compileStatement(sql)) {
            // SQLite placeholders are numbered from 1, so value zero goes to placeholder 1.
            // Integer and Long are bound as integers, null as NULL, and anything else as its
            // toString text, so Boolean true is bound as "true" and 2.5 as "2.5".
            for (int index = 0; index < values.length; index++) {
                Object value = values[index];
                if (value == null) statement.bindNull(index + 1);
                else if (value instanceof Integer) statement.bindLong(index + 1, (Integer) value);
                else if (value instanceof Long) statement.bindLong(index + 1, (Long) value);
                else statement.bindString(index + 1, value.toString());
            }
            // Returns the number of rows the UPDATE or DELETE changed, 0 when the WHERE clause
            // matched none.
            return statement.executeUpdateDelete();
        }
    }

    public ArrayList<String> queryStrings(String sql, String... arguments) {
        ArrayList<String> result = new ArrayList<>();
        // Only the first column of each row is read, and every argument is bound as text; a query
        // with no rows gives an empty list, not null.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, arguments)) {
            while (cursor.moveToNext()) result.add(cursor.getString(0));
        }
        return result;
    }

    public String queryString(String sql, String... arguments) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, arguments)) {
            // Returns null both when there is no row and when the first column is NULL, so the two
            // cases cannot be told apart.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        }
    }

    /** Reads a single numeric value, or zero when the query has no row. */
    public long queryLong(String sql, String... arguments) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, arguments)) {
            // Zero also stands for a NULL first column, so a missing row, a NULL and a real 0 look
            // the same to the caller; for example, a COUNT with no matching rows and a failed
            // lookup both give 0.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Whether the listed company is owned, or its permissions allow every
     * requested section and action.
     */
    public boolean hasPermission(String company, List<Pair<String, String>> required) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT permissions, owned FROM companies WHERE uuid = ? AND listed = 1", new String[]{company})) {
            // An unknown or unlisted company has no row, so it never has permission.
            if (!cursor.moveToFirst()) return false;
            // An owned company passes without its permissions JSON being read.
            if (cursor.getInt(1) == 1) return true;
            JSONObject permissions;
            try {
                permissions = new JSONObject(cursor.getString(0));
            } catch (JSONException corrupt) {
                // Permissions text that cannot be parsed denies access instead of throwing.
                return false;
            }
            // Every requested pair must pass: the first value names an array in the JSON and the
            // second must equal one of its items. With {"sales":["view","create"]},
            // ("sales","create") passes and ("sales","delete") fails, and an empty list of
            // requirements returns true for any listed company with valid JSON.
            for (Pair<String, String> permission : required) {
                JSONArray allowed = permissions.optJSONArray(permission.getFirst());
                if (allowed == null) return false;
                boolean found = false;
                for (int index = 0, total = allowed.length(); index < total; index++)
                    if (allowed.optString(index).equals(permission.getSecond())) found = true;
                if (!found) return false;
            }
            return true;
        }
    }

    public <T> T inTransaction(Function0<T> task) {
        // Same behaviour as runInTransaction, including rollback when the task throws.
        return runInTransaction(task);
    }

    public long getLong(String sql, String... arguments) {
        // Gives 0 for no row or NULL, as queryLong does.
        return queryLong(sql, arguments);
    }

    public String queryFirst(String sql, String... arguments) {
        // Gives null for no row or NULL, as queryString does.
        return queryString(sql, arguments);
    }

    public ArrayList<String> queryColumn(String sql, String... arguments) {
        // Returns the first column of every row, as queryStrings does.
        return queryStrings(sql, arguments);
    }

    public int update(String sql, Object... values) {
        // Returns the count of changed rows, using the same binding rules as executeUpdate.
        return executeUpdate(sql, values);
    }

    public void put(String key, String value) {
        // Writes through putSetting, so an existing key is overwritten.
        putSetting(key, value);
    }
}
