package com.vallador.android

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.sync.ActivityResultHandler
import app.sync.AppWebChromeClient
import app.sync.AppWebViewClient
import app.sync.BridgeRequest
import app.sync.CallbackFunction
import app.sync.ChannelBridge
import app.sync.DeferredCallback
import app.sync.DelayedActionTask
import app.webview.PageBridge
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The screen: one WebView showing the page from the app's assets. The page's requests come in
 * through [pageListener] and go to the [ChannelBridge]; answers and events go back through the
 * page's reply proxy.
 */
class MainActivity : ComponentActivity() {

	lateinit var webView: WebView

	lateinit var app: ValladorApplication
		private set

	lateinit var bridge: ChannelBridge
		private set

	/** The page's pending file chooser, answered once the picker returns. */
	@JvmField
	var fileChooserCallback: ValueCallback<Array<Uri>>? = null

	/** The pending Bluetooth permission request, completed with the grant. */
	@JvmField
	var pendingBluetoothGrant: CompletableDeferred<Boolean>? = null

	/** Starts the file picker for the page's file inputs. */
	@JvmField
	val fileChooserLauncher: ActivityResultLauncher<Intent> =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 0)::onActivityResult)

	/** Asks for runtime permissions (the Bluetooth grant). */
	@JvmField
	val permissionRequestLauncher: ActivityResultLauncher<Array<String>> =
		registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ActivityResultHandler(this, 1)::onActivityResult)

	/** The reply proxy of the page's last message: events go to the page through it. */
	@JvmField
	@Volatile
	var pageReplyProxy: JavaScriptReplyProxy? = null

	/** Takes each request of the page, `{id, channel, args}`, and answers it through the proxy it came with. */
	val pageListener = WebViewCompat.WebMessageListener { _, message, _, _, replyProxy ->
		pageReplyProxy = replyProxy
		val request = try {
			JSONObject(message.data ?: "")
		} catch (error: JSONException) {
			Log.w("Bridge", "A page message is not a request: ${error.message}")
			return@WebMessageListener
		}
		app.scope.launch(Dispatchers.IO) {
			BridgeRequest(request.optString("id"), bridge, request.optString("channel"),
				request.optJSONArray("args") ?: JSONArray(), PageBridge(replyProxy))
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		app = application as ValladorApplication
		bridge = ChannelBridge(this)

		webView = WebView(this)
		webView.settings.javaScriptEnabled = true
		webView.settings.domStorageEnabled = true
		webView.webViewClient = AppWebViewClient(app.media.buildRoutes(this), this)
		webView.webChromeClient = AppWebChromeClient(this)
		if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
			WebViewCompat.addWebMessageListener(webView, BRIDGE_OBJECT, setOf(PAGE_ORIGIN), pageListener)
		}
		setContentView(webView)

		onBackPressedDispatcher.addCallback(this) { CallbackFunction(1, this@MainActivity).invoke(this) }

		val events = EventEmitter { event, payload -> post(event, payload) }
		app.events = events
		ScreenModel.events = events

		webView.loadUrl("$PAGE_ORIGIN/renderer/index.html")
	}

	/** Asks for the Bluetooth permissions the printers need; false when refused or not answered in time. */
	suspend fun requestBluetoothPermission(): Boolean = DelayedActionTask().requestBluetoothPermission(this)

	/** Sends an event to the page; it is dropped while the page has sent nothing yet. */
	private fun post(event: String, payload: Any?) {
		val proxy = pageReplyProxy ?: return
		val message = JSONObject().put("event", event).put("payload", payload ?: JSONObject.NULL)
		webView.post(DeferredCallback(proxy, message, 0))
	}

	override fun onDestroy() {
		webView.destroy()
		super.onDestroy()
	}

	companion object {
		const val defaultState = 0

		/** The name the page reaches the bridge under: `window.valladorBridge`. */
		const val BRIDGE_OBJECT = "valladorBridge"

		const val PAGE_ORIGIN = "https://appassets.androidplatform.net"
	}
}
