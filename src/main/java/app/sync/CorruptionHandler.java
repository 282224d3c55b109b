/*
 * Recovers from SQLite corruption reported by the framework, but only when kind is 0; any other
 * kind does nothing. It closes the damaged database and moves its main, -wal and -shm files aside
 * under one timestamped ".broken-" name. It then opens that renamed copy read-only and counts rows
 * that have not been uploaded, plus queued outbox and catalog rows. If any such rows exist, or the
 * copy cannot be read, the copy's path is published in RecoveryState.brokenPath.
 */
package app.sync;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Which work runs is chosen per instance by kind: 0 recovers, and every other value is a no-op.
 */
public final class CorruptionHandler implements DatabaseErrorHandler {
    public final int kind;

    public CorruptionHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onCorruption(SQLiteDatabase database) {
        switch (this.kind) {
            case 0: {
                // Throws if the framework hands over a null database, before any file is touched.
                Intrinsics.checkNotNull(database);
                String path = database.getPath();
                // The connection is closed before the files are renamed. A failed close is only
                // logged, and the renaming still goes ahead.
                if (database.isOpen()) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        QueryBuilder.logWarning("The damaged database could not be closed: ", e.getMessage(), "Database");
                    }
                }
                // Example: a path ending "app.db" at millis 12345 becomes "app.db.broken-12345".
                // Each suffix is appended to both the old and the new name.
                String brokenPath = path + ".broken-" + System.currentTimeMillis();
                // The empty suffix is the main file; the WAL and shared-memory files move with it
                // so the copy keeps its unmerged pages. Missing files are skipped. A failed rename
                // is only logged, so the open below may then fail and land in the catch.
                for (String suffix : (List<String>) ArraysKt.asList(new String[]{"", "-wal", "-shm"})) {
                    File file = new File(QueryBuilder.concat(path, suffix));
                    if (file.exists() && !file.renameTo(new File(QueryBuilder.concat(brokenPath, suffix)))) {
                        Log.w("Database", "The damaged database file " + path + suffix + " could not be renamed.");
                    }
                }
                // The renamed copy is kept unless it can be read and has nothing left to upload.
                boolean keepBroken = true;
                try {
                    boolean hasPending;
                    // Kind 1 ignores corruption of the renamed copy.
                    try (SQLiteDatabase broken = SQLiteDatabase.openDatabase(brokenPath, null, SQLiteDatabase.OPEN_READONLY, new CorruptionHandler(1))) {
                        long pending;
                        // These three tables are queried without an existence check. A copy that
                        // lacks one of them throws here and is therefore kept.
                        try (Cursor cursor = broken.rawQuery("SELECT (SELECT COUNT(*) FROM invoices WHERE uploaded = 0) + (SELECT COUNT(*) FROM customers WHERE uploaded = 0) + (SELECT COUNT(*) FROM card_payments WHERE uploaded = 0)",
                                null)) {
                            // An empty result counts as zero pending rows.
                            pending = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
                        }
                        boolean hasAttempts;
                        // The zatca tables are probed in sqlite_master first because they may be
                        // absent. zatca_integrations is only queried once zatca_attempts has been
                        // found.
                        try (Cursor cursor = broken.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'zatca_attempts'",
                                null)) {
                            hasAttempts = cursor.moveToFirst();
                        }
                        if (hasAttempts) {
                            try (Cursor cursor = broken.rawQuery("SELECT (SELECT COUNT(*) FROM zatca_integrations WHERE uploaded = 0) + (SELECT COUNT(*) FROM zatca_attempts WHERE uploaded = 0)",
                                    null)) {
                                if (cursor.moveToFirst()) {
                                    pending += cursor.getLong(0);
                                }
                            }
                        }
                        boolean hasOutbox;
                        try (Cursor cursor = broken.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'outbox'",
                                null)) {
                            hasOutbox = cursor.moveToFirst();
                        }
                        if (hasOutbox) {
                            // Every outbox row counts as pending, with no uploaded filter; the
                            // same holds for catalog_changes below.
                            try (Cursor cursor = broken.rawQuery("SELECT COUNT(*) FROM outbox", null)) {
                                if (cursor.moveToFirst()) {
                                    pending += cursor.getLong(0);
                                }
                            }
                        }
                        boolean hasCatalogChanges;
                        try (Cursor cursor = broken.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'catalog_changes'",
                                null)) {
                            hasCatalogChanges = cursor.moveToFirst();
                        }
                        if (hasCatalogChanges) {
                            try (Cursor cursor = broken.rawQuery("SELECT COUNT(*) FROM catalog_changes", null)) {
                                if (cursor.moveToFirst()) {
                                    pending += cursor.getLong(0);
                                }
                            }
                        }
                        // Example: 2 unsent invoices plus 1 outbox row gives pending 3, so the
                        // copy is kept. All counts at zero lets it go unrecorded.
                        hasPending = pending > 0L;
                    }
                    // Only reached when every query succeeded. Any exception skips this line and
                    // leaves keepBroken true.
                    keepBroken = hasPending;
                } catch (Exception e) {
                    QueryBuilder.logWarning("The damaged database could not be read: ", e.getMessage(), "Database");
                }
                if (keepBroken) {
                    // A copy with nothing pending leaves brokenPath at whatever value it already
                    // had.
                    RecoveryState.brokenPath = brokenPath;
                }
                return;
            }
            default: {
                return;
            }
        }
    }
}
