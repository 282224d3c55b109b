package app.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.IOException
import java.net.Socket
import kotlin.coroutines.resumeWithException
import recieptservice.com.recieptservice.PrinterInterface

/**
 * Binds the terminal's printer service of the given package and suspends until the connection
 * resumes the call.
 *
 * If the service cannot be bound, the call fails with a message the user is meant to see.
 */
internal suspend fun connectTerminal(
    service: String,
    driver: PrinterDriver,
): PrinterInterface = suspendCancellableCoroutine { continuation ->
    val activity = driver.activity
    val connection = PrinterServiceConnection(driver, continuation)

    val intent = Intent().apply {
        // Only the package comes from the caller. The service class is fixed, so the explicit
        // intent reaches just that component.
        component = ComponentName(
            service,
            "recieptservice.com.recieptservice.service.PrinterService",
        )
    }
    val bound = activity.applicationContext
        .bindService(intent, connection, Context.BIND_AUTO_CREATE)
    if (!bound) {
        // bindService returned false, so no callback will ever run: release the connection here.
        activity.applicationContext.unbindService(connection)
        // Resume only on failure. When binding succeeds, this block returns and leaves the
        // continuation to the connection.
        continuation.resumeWithException(
            PrinterException(
                "The terminal printer service is not available.",
                "خدمة طابعة الجهاز غير متاحة.",
            ),
        )
    }
}

/**
 * Writes one job to a network printer and closes the connection.
 *
 * The write runs under a 30 second timeout; any I/O failure is reported as an unreachable printer.
 */
internal suspend fun sendBytes(host: String, port: Int, payload: ByteArray) =
    try {
        // use closes the socket on every path, including timeout and failure.
        Socket().use { socket ->
            PrinterIo.runWithTimeout(
                socket,
                30_000L,
                RawSocketSender(socket, host, port, payload),
            )
        }
    } catch (e: IOException) {
        // Only IOException is rewrapped, with its detail in both messages; a null detail prints as
        // "null". Other exceptions propagate unchanged.
        throw PrinterException(
            "The printer at $host is not reachable: ${e.message}",
            "تعذر الوصول إلى الطابعة على $host: ${e.message}",
        )
    }
