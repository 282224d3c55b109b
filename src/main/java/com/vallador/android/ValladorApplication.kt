package com.vallador.android

import android.app.Application
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Log
import app.supplier.SupplierHandler
import app.sync.ApiClient
import app.sync.ApiRepository
import app.sync.ApiResponses
import app.sync.InvoiceSyncTask
import app.sync.AppUpdater
import app.sync.ApplicationCallback
import app.sync.ApplicationListener
import app.sync.AssetResolver
import app.sync.BackgroundSyncTask
import app.sync.CompanySyncer
import app.sync.CorruptionHandler
import app.sync.DocumentClient
import app.sync.EmployeeService
import app.sync.EntityHandler
import app.sync.InvoiceService
import app.sync.LocalDatabaseHelper
import app.sync.NetworkAvailabilityCallback
import app.sync.OutboxStore
import app.sync.SessionEventTask
import app.sync.SyncModes
import app.zatca.ZatcaService
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Wires the app's singletons and shares them. Kept as one object, rather than a service
 * locator, so the wiring is visible in a single place.
 */
class ValladorApplication : Application() {

	lateinit var database: LocalDatabaseHelper
		private set
	lateinit var api: ApiClient
		private set
	lateinit var media: SupplierHandler
		private set
	lateinit var sync: CompanySyncer
		private set
	lateinit var outbox: OutboxStore
		private set
	lateinit var customers: EmployeeService
		private set
	lateinit var suppliers: SupplierHandler
		private set
	lateinit var purchases: EmployeeService
		private set
	lateinit var stock: EmployeeService
		private set
	lateinit var expenses: EmployeeService
		private set
	lateinit var employees: EmployeeService
		private set
	lateinit var documents: DocumentClient
		private set
	lateinit var companies: ApiRepository
		private set
	lateinit var accounts: ApiRepository
		private set
	lateinit var supportTickets: ApiRepository
		private set
	lateinit var invoices: InvoiceService
		private set
	lateinit var zatca: ZatcaService
		private set
	lateinit var updates: AppUpdater
		private set
	lateinit var attachments: DocumentClient
		private set

	// Background work keeps running when one task fails; failures are logged, not thrown.
	@JvmField
	val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, error ->
		Log.w("Vallador", "A background task failed: ${error.message}")
	})

	@JvmField
	@Volatile
	var events: EventEmitter = EventEmitter { _, _ -> }

	/**
	 * Read and replaced only under this object's monitor, shared by restartSync and cancelSync.
	 */
	private var syncJob: Job? = null

	var initialized = false

	/** The mode in effect: the stored choice when it is a known mode, else hybrid. */
	val connectionMode: String
		get() {
			// A missing or unrecognised stored mode falls back to hybrid, so readers never see an
			// unknown mode.
			val stored = database.getSetting("connection_mode", "hybrid")
			return if (stored in SyncModes.MODES) stored else "hybrid"
		}

	/**
	 * Replaces the running sync loop with a fresh one, so nothing starts twice, and starts
	 * nothing unless the mode is hybrid.
	 */
	@Synchronized
	fun restartSync() {
		// Cancelling first, under the same lock, keeps two concurrent restarts from leaving two
		// loops running.
		cancelSync()
		if (connectionMode != "hybrid") {
			return
		}
		syncJob = scope.launch { BackgroundSyncTask(this@ValladorApplication).run() }
	}

	fun setConnectionMode(mode: String): Boolean {
		if (mode !in SyncModes.MODES) return false
		database.putSetting("connection_mode", mode)
		// Stops the loop, and runs a fresh one when the new mode is hybrid.
		restartSync()
		// Going online or hybrid uploads what was queued meanwhile.
		if (mode != "offline") scope.launch(block = InvoiceSyncTask(this, null, 0) as suspend CoroutineScope.() -> Unit)
		// Offline mode publishes no connection state.
		if (mode != "offline") scope.launch {
			ScreenModel.publishConnectionState(api.connectionState())
		}
		return true
	}

	@Synchronized
	fun cancelSync() {
		syncJob?.cancel()
		syncJob = null
	}

	override fun onCreate() {
		super.onCreate()

		database = LocalDatabaseHelper(this, "vallador.sqlite", null, 15, CorruptionHandler(0))
		api = ApiClient(this, database)
		media = SupplierHandler().also { handler ->
			handler.primary = File(filesDir, "media")
			handler.secondary = AssetResolver(1, handler)
		}
		sync = CompanySyncer(database, api, media)
		// Taken from the syncer so every service below queues into the same outbox.
		outbox = sync.outbox
		customers = EmployeeService(database, api, outbox, 0)
		suppliers = SupplierHandler().also { handler ->
			handler.primary = database
			handler.secondary = outbox
			// The outbox hands queued supplier operations to this handler.
			outbox.handlers["supplier"] = EntityHandler(1, handler)
		}
		purchases = EmployeeService(database, api, outbox, 3)
		stock = EmployeeService(database, api, outbox, 4)
		expenses = EmployeeService(database, api, outbox, 2)
		employees = EmployeeService(database, api, outbox, 1)
		documents = DocumentClient(database, api, File(cacheDir, "uploads"))
		companies = ApiRepository(database, api)
		accounts = ApiRepository(database, api)
		supportTickets = ApiRepository(database, api)
		zatca = ZatcaService(database, api)
		// Needs customers, sync and zatca, so it must be built after them.
		invoices = InvoiceService(database, api, customers, sync, scope, zatca)
		updates = AppUpdater(this, database)
		attachments = DocumentClient(this, database, api)

		// The session is read back before the isSignedIn check below, and callbacks are attached
		// only once every service exists.
		restoreClockAnchors()
		restoreSession()
		wireEvents()

		if (api.isSignedIn) scope.launch { SessionEventTask(this@ValladorApplication).run() }

		(getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(
			NetworkAvailabilityCallback(this))
		restartSync()
	}

	/** The invoices, which the page's write requests refresh. */
	fun invoiceManager(): InvoiceService = invoices

	/** The update state that the page's install and download requests act on. */
	fun updateManager(): AppUpdater = updates

	private fun restoreSession() {
		try {
			// The session is kept as a single row with id 1.
			api.store.readableDatabase.rawQuery("SELECT token, user FROM session WHERE id = 1",
				null).use { cursor ->
				if (cursor.moveToFirst()) {
					api.token = ApiClient.decrypt(cursor.getBlob(0))
					api.user = JSONObject(cursor.getString(1))
				}
			}
		} catch (error: Exception) {
			// An unreadable stored session is dropped instead of failing the start.
			Log.w("Api", "The stored session could not be read: ${error.message}")
			api.clearSession()
		}
	}

	/**
	 * Reloads the stored clock offset, the last confirmed server time and the stored clock
	 * anchor.
	 */
	private fun restoreClockAnchors() {
		// A value that is not a number is treated as no offset.
		val persistedOffset = api.store.getSetting("clock_offset_milliseconds", "0").toLongOrNull()
		ApiResponses.offset = persistedOffset ?: 0L
		// Minus one marks "no anchor"; it stays that way unless a valid stored anchor is found
		// below.
		ApiResponses.syncedAt = -1L
		ApiResponses.lastTime = 0L
		val persistedFloor = api.store.getSetting("last_confirmed_server_milliseconds", "0").toLongOrNull()
		ApiResponses.floorTime = persistedFloor ?: 0L
		ApiResponses.bootCount = api.bootCounter.get()
		val stored = try {
			JSONObject(api.store.getSetting("clock_anchor", "{}"))
		} catch (error: JSONException) {
			Log.w("Api", "The stored clock anchor could not be read: ${error.message}")
			null
		}
		// Only a complete pair describes the same instant.
		if (stored != null && stored.has("server_milliseconds") && stored.has("since_boot_milliseconds")) {
			// The minus-one defaults are rejected by the non-negative check that follows.
			val serverMs = stored.optLong("server_milliseconds", -1L)
			val sinceBootMs = stored.optLong("since_boot_milliseconds", -1L)
			// An anchor taken before the current boot reads later than the elapsed time now.
			if (serverMs >= 0L && sinceBootMs >= 0L && SystemClock.elapsedRealtime() >= sinceBootMs) {
				val bootCount = api.bootCounter.get()
				// An unknown boot count, or an anchor saved without one, is accepted; otherwise
				// the counts must match.
				val bootOk = bootCount == null
					|| stored.isNull("boot_count")
					|| stored.optInt("boot_count") == bootCount
				// Set together or not at all.
				if (bootOk) {
					ApiResponses.serverTime = serverMs
					ApiResponses.syncedAt = sinceBootMs
				}
			}
		}
	}

	private fun wireEvents() {
		api.onSessionExpired = ApplicationCallback(0, this)
		api.onEmailUnverified = ApplicationCallback(1, this)
		api.onClockLearned = ApplicationCallback(2, this)
		invoices.onNavigate = ApplicationCallback(3, this)
		invoices.onLimitReached = ApplicationListener(this, 0)
		updates.updateReady = ApplicationListener(this, 1)
		updates.downloadProgress = ApplicationListener(this, 2)
	}

}
