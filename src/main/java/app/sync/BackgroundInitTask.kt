/*
 * Runs the printer probe task on the IO dispatcher, handing it the bridge's application context.
 */
package app.sync

import app.printer.PrinterProbeTask
import app.printer.run
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackgroundInitTask(private val printerBridge: PrinterBridge) {
    suspend fun run() = withContext(Dispatchers.IO) {
        PrinterProbeTask(printerBridge.appContext).run()
    }
}
