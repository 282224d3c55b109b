package app.sync

import android.util.Log
import app.webview.PageBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * One JavaScript request in, one answer out.
 *
 * The answer is a JSON object naming the request's id and carrying either the handler's result
 * or an error message. It is handed to the page on the main thread.
 */
suspend fun BridgeRequest(
    callbackId: String,
    handler: ChannelBridge,
    channel: String,
    argumentsJson: JSONArray,
    page: PageBridge,
) {
    val message = JSONObject()
    // The id is set before the handler runs, so a failed request is still answered under its own
    // id.
    message.put("id", callbackId)

    try {
        val result = handler.handleChannel(channel, argumentsJson)
        // Keep a real null a JSON null.
        message.put("result", result ?: JSONObject.NULL)
    } catch (e: CancellationException) {
        // Cancellation is not a request failure: let it unwind the coroutine.
        throw e
    } catch (e: Exception) {
        Log.w("Bridge", "$channel failed: ${e.message}")
        // An exception without a message still yields error text, so the answer always carries
        // exactly one of result or error.
        message.put("error", e.message ?: "The request failed.")
    }

    // The page is only touched from the main thread.
    withContext(Dispatchers.Main) {
        page.deliver(message)
    }
}
