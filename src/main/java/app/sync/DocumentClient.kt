package app.sync

import android.content.Context
import java.io.File

/** The document files of the app: kept in a folder of their own, or reached through the app's context. */
class DocumentClient private constructor(
    val database: LocalDatabaseHelper,
    val api: ApiClient,
    val folder: File?,
    val context: Context?,
) {
    constructor(database: LocalDatabaseHelper, api: ApiClient, folder: File) : this(database, api, folder, null)

    constructor(context: Context, database: LocalDatabaseHelper, api: ApiClient) : this(database, api, null, context)
}
