package app.sync

import com.vallador.android.MainActivity

/**
 * Makes sure the app may use Bluetooth (BLUETOOTH_CONNECT and BLUETOOTH_SCAN from API 31 on),
 * asking the user on the activity when it may not yet.
 */
class BluetoothPermissionBridge(activity: MainActivity) {
    @Suppress("UNCHECKED_CAST")
    private val check = BluetoothPermissionFunction(
        1, activity, MainActivity::class.java, "requestBluetoothPermission",
        "requestBluetoothPermission(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0, 0, 0
    ) as suspend () -> Boolean

    /** True once both permissions are granted; false when the user refuses or does not answer. */
    suspend fun ensurePermissions(): Boolean = check()
}
