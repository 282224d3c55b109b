package app.webview

import androidx.webkit.JavaScriptReplyProxy
import app.sync.PrintTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The page that sent a request: its answer goes back through the reply proxy the request came with. */
class PageBridge(private val replyProxy: JavaScriptReplyProxy) {
    suspend fun deliver(message: JSONObject) {
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.Main, PrintTask(replyProxy, message, null, 1) as suspend CoroutineScope.() -> Unit)
    }
}
