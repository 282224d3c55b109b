/*
 * Asks Android for permission to use a USB device and suspends until the request settles, either
 * for the payment terminal service (kind 0) or for a printer driver (any other kind). Each call
 * registers a non-exported receiver for a package-scoped permission broadcast and hooks
 * cancellation to a cleanup handler. It then calls requestPermission with a pending intent aimed
 * at that broadcast. The receiver and the cleanup handler share one AtomicBoolean and get the same
 * continuation and receiver.
 */
package app.sync

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.vallador.android.ValladorApplication
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import app.printer.PrinterDriver

/**
 * With kind 0 the owner must be a PaymentTerminalService, otherwise a PrinterDriver.
 */
class UsbPermissionRequest(
    private val owner: Any,
    private val manager: UsbManager,
    private val device: UsbDevice,
    private val kind: Int
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (kind) {
            0 -> {
                val service = owner as PaymentTerminalService
                // The receiver is registered before requestPermission, so a reply that arrives at
                // once cannot be missed.
                return suspendCancellableCoroutine<Boolean> { continuation ->
                    val unregistered = AtomicBoolean(false)
                    val receiver = PermissionReceiver(unregistered, service, continuation, 0)
                    val application = service.application as ValladorApplication
                    ContextCompat.registerReceiver(application, receiver,
                        IntentFilter("com.example.android.TERMINAL_USB_PERMISSION"), ContextCompat.RECEIVER_NOT_EXPORTED)
                    // If the coroutine is cancelled, this handler gets the same flag and receiver,
                    // so the receiver registered above can be unregistered.
                    continuation.invokeOnCancellation(PermissionReceiverCleanup(unregistered, service, receiver, 0))
                    // The permission broadcast must be mutable from API 31 on.
                    val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                    // Request code 1 here and 0 in the printer branch, together with different
                    // actions, keep the two pending intents distinct.
                    val broadcast = PendingIntent.getBroadcast(application, 1,
                        Intent("com.example.android.TERMINAL_USB_PERMISSION").setPackage(application.packageName),
                        flags)
                    manager.requestPermission(device, broadcast)
                }
            }
            else -> {
                // With any kind other than 0, an owner that is not a PrinterDriver fails this cast
                // with ClassCastException.
                val controller = owner as PrinterDriver
                return suspendCancellableCoroutine<Boolean> { continuation ->
                    val unregistered = AtomicBoolean(false)
                    val receiver = PermissionReceiver(unregistered, controller, continuation, 1)
                    val filter = IntentFilter("com.example.android.USB_PERMISSION")
                    val activity = controller.activity
                    ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                    continuation.invokeOnCancellation(PermissionReceiverCleanup(unregistered, controller, receiver, 1))
                    // The permission broadcast must be mutable from API 31 on.
                    val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                    val intent: Intent = Intent("com.example.android.USB_PERMISSION").setPackage(activity.packageName)
                    val broadcast = PendingIntent.getBroadcast(activity, 0, intent, flags)
                    manager.requestPermission(device, broadcast)
                }
            }
        }
    }

    /**
     * This lets callers write UsbPermissionRequest(driver, manager, device) as a suspend call,
     * which runs the kind 1 request inside its own coroutineScope.
     */
    companion object {
        /** Asks for access to a USB printer for the driver (kind 1); true when granted. */
        suspend operator fun invoke(owner: PrinterDriver, manager: UsbManager, device: UsbDevice): Any? =
            coroutineScope { UsbPermissionRequest(owner, manager, device, 1)(this) }
    }
}


/** The cancellation handler that unregisters the receiver, as ReceiverUnregisterHandler does. */
fun PermissionReceiverCleanup(unregistered: AtomicBoolean, owner: Any, receiver: BroadcastReceiver, kind: Int): (Throwable?) -> Unit {
    val handler = ReceiverUnregisterHandler(unregistered, owner, receiver, kind)
    // The handler is wrapped in a lambda so it matches the function type invokeOnCancellation
    // takes, and the cancellation cause is passed through unchanged.
    return { cause -> handler.invoke(cause) }
}
