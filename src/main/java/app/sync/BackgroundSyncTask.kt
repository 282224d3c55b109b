/*
 * Runs two endless loops as children of one coroutine scope, so cancelling the caller's job stops
 * both. The sync loop waits five minutes before each pass and syncs only while the API is
 * connected and the connection mode is "hybrid". The update loop checks at once and then every
 * four hours, unless the stored connection mode is "offline". Errors inside a pass are logged, and
 * the loop goes on.
 */
package app.sync

import android.util.Log
import com.vallador.android.ValladorApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BackgroundSyncTask(private val application: ValladorApplication) {
    /** Runs the hybrid sync loop and the update checks side by side until the job is cancelled. */
    suspend fun run() = coroutineScope {
        launch { runHybridSync() }
        launch { runUpdateChecks() }
    }

    suspend fun CoroutineScope.runHybridSync() {
        // A missing Job counts as active, so the loop then ends only through a cancelled delay.
        while (coroutineContext[Job]?.isActive != false) {
            // 300,000 ms is five minutes, and it comes before the first sync too.
            delay(300_000L)
            if (
                application.api.isConnected() && application.connectionMode == "hybrid"
            ) {
                try {
                    val result = application.sync.run { }
                    // The busy flag is cleared after any sync that returns, whether or not it
                    // succeeded.
                    application.invoices.setBusy(false)
                    if (result.optBoolean("success")) {
                        application.events.emit("sync-done", null)
                    }
                } catch (caught: Exception) {
                    Log.e("ValladorApplication", "The background sync failed: " + caught.message)
                }
            }
        }
    }

    suspend fun CoroutineScope.runUpdateChecks() {
        while (coroutineContext[Job]?.isActive != false) {
            try {
                val updates = application.updates
                // A missing preference defaults to "hybrid", so checks still run.
                if (updates.preferences.getString("connection_mode", "hybrid") != "offline") {
                    updates.checkForUpdate()
                }
            } catch (caught: Exception) {
                Log.e("ValladorApplication", "The update check failed: " + caught.message)
            }
            // 14,400,000 ms is four hours.
            delay(14_400_000L)
        }
    }
}
