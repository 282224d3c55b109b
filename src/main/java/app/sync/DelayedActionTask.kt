/*
 * Holds small suspending helpers: a one-minute switch-off for invoice actions, plain awaits on
 * deferred values, and a Bluetooth permission request. That request shares one pending grant
 * stored on the activity.
 */
package app.sync

import com.vallador.android.MainActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class DelayedActionTask {
    /** Switches the given actions off after one minute. */
    suspend fun disableAfterDelay(invoiceActions: InvoiceActions) {
        delay(60_000L)
        invoiceActions.isEnabled = false
    }

    suspend fun awaitValue(pending: Deferred<*>): Any? {
        return pending.await()
    }

    suspend fun awaitResult(pending: CompletableDeferred<Boolean>): Boolean {
        return pending.await()
    }

    suspend fun requestBluetoothPermission(owner: MainActivity): Boolean {
        // An earlier request is awaited instead of prompting again.
        owner.pendingBluetoothGrant?.let { existing ->
            return withTimeoutOrNull(30_000L) { existing.await() } ?: false
        }

        val pending = CompletableDeferred<Boolean>()
        // The deferred is stored before launching, so a second caller finds it and waits instead
        // of prompting again.
        owner.pendingBluetoothGrant = pending
        owner.permissionRequestLauncher.launch(arrayOf(
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.BLUETOOTH_SCAN
        ))
        // With no answer within 30 seconds, the request counts as denied.
        return withTimeoutOrNull(30_000L) { pending.await() } ?: false
    }
}
