package app.sync

import android.content.Context
import com.vallador.android.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine body run with the activity; kind 3, the one BluetoothPermissionFunction starts on the
 * main thread, asks the user for the Bluetooth permissions and returns the grant.
 */
class ActivitySuspendBlock(
    private val activity: Context,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Int
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = (activity as MainActivity).requestBluetoothPermission()
}
