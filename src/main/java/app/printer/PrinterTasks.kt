package app.printer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs the task's body in the calling coroutine and returns its result. */
@Suppress("UNCHECKED_CAST")
suspend fun PrinterProbeTask.run(): Any? = coroutineScope { (this@run as suspend CoroutineScope.() -> Any?)(this) }
