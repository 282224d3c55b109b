package app.sync

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import app.sync.ApiResponses.bilingualMessage
import app.sync.ApiResponses.failure
import app.sync.ApiResponses.success
import app.sync.ApiResponses.unreachableError
import com.vallador.android.ValladorApplication
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.UUID
import java.util.function.Supplier
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.concurrent.withLock
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Works with the server: sends the requests with the session token, keeps the session, and
 * learns the server clock from the Date header of every standard answer. */
class ApiClient(@JvmField val app: ValladorApplication, @JvmField val store: LocalDatabaseHelper) {

    /** The token of the signed-in user, empty when nobody is signed in. */
    @JvmField
    @Volatile var token: String = ""

    /** The user object as the server delivers it. */
    @JvmField
    @Volatile var user: JSONObject? = null

    /** Counts the tasks finished under [runLocked]. It only ever increases. */
    @JvmField
    var completedRequests = 0L

    /** Runs after the server has rejected the session token. */
    @Volatile var onSessionExpired: () -> Unit = {}

    /** Runs when a rejected request reports that the e-mail address is not verified, after the
     * stored user has been marked as unverified. */
    @Volatile var onEmailUnverified: () -> Unit = {}

    /** Runs once the server clock is learned. */
    @JvmField
    @Volatile var onClockLearned: () -> Unit = {}

    /** The boot count of the system, or null when it is not known. */
    private val bootCount: Int? by lazy {
        // Throws SettingNotFoundException when the setting is absent, which yields null.
        try {
            Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT)
        } catch (e: Settings.SettingNotFoundException) {
            null
        }
    }
    val bootCounter: Supplier<Int?> = Supplier { bootCount }

    /** Guards [pending]; [released] is signalled each time a task under [runLocked] ends. */
    @JvmField val lock = ReentrantLock()
    private val released: Condition = lock.newCondition()
    private var pending = 0
    @JvmField val requestsDone: Condition = released
    val pendingRequests: Int get() = pending

    /** The one and only place with a connection to the server. [data] set means multipart.
     * Every network problem becomes the unreachable error. */
    fun request(method: String, apiPath: String, body: JSONObject?,
                timeoutMilliseconds: Int = INTERACTIVE_TIMEOUT, data: FileEntry? = null): ApiResult {
        // The token is read once so that the 401 and 403 checks compare against the token that was
        // actually sent, even if a sign-in or sign-out changes [token] during the request.
        val usedToken = token
        return try {
            val connection = URL(SERVER + apiPath).openConnection() as HttpURLConnection
            // Both limits apply to each connect and each read, not to the whole request, so a slow
            // upload can take longer.
            connection.connectTimeout = timeoutMilliseconds
            connection.readTimeout = timeoutMilliseconds
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            if (usedToken.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $usedToken")
            when {
                data != null -> {
                    // The 32 hex digits of a random UUID make it unlikely that the boundary occurs
                    // inside the content.
                    val boundary = "nimbo" + UUID.randomUUID().toString().replace("-", "")
                    val head = ByteArrayOutputStream()
                    for ((name, content) in data.fields.orEmpty().filterIsInstance<Pair<*, *>>()) {
                        head.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
                        head.write(content.toString().toByteArray()); head.write("\r\n".toByteArray())
                    }
                    head.write("--$boundary\r\nContent-Disposition: form-data; name=\"${data.name}\"; filename=\"${data.fileName}\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
                    val tail = "\r\n--$boundary--\r\n".toByteArray()
                    /** A file is streamed from the disk, otherwise the bytes in memory are sent. */
                    val file = data.file
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    connection.doOutput = true
                    connection.setFixedLengthStreamingMode(
                        head.size().toLong() + (file?.length() ?: data.bytes!!.size.toLong()) + tail.size)
                    connection.outputStream.use { out ->
                        head.writeTo(out)
                        if (file != null) file.inputStream().use { it.copyTo(out) } else out.write(data.bytes!!)
                        out.write(tail)
                    }
                }
                body != null -> {
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.doOutput = true
                    connection.outputStream.use { out -> out.write(body.toString().toByteArray()) }
                }
            }
            val status = connection.responseCode
            val serverDate = connection.getHeaderField("Date")
            // HttpURLConnection gives the body of a 400-or-higher status only through errorStream,
            // and errorStream may be null, which becomes the empty text.
            val reader = if (status >= 400) connection.errorStream else connection.inputStream
            // An empty body fails JSON parsing and is reported as the unreachable error.
            val text = reader?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()
            parseResponse(method, apiPath, status, text, serverDate, usedToken)
        } catch (e: IOException) {
            Log.w("Api", "$method $apiPath failed: ${e.message}")
            // Status 0 marks that there is no usable answer, the same as for unparseable answers.
            ApiResult(0, failure(unreachableError()))
        }
    }

    /** Reads a server answer. An answer that is not JSON in the shape of the standard answer
     * becomes the unreachable error. A standard answer updates the server clock, ends the
     * session on a 401 for the current token, and marks the user as unverified on a 403 that
     * asks for e-mail verification. */
    internal fun parseResponse(method: String, apiPath: String, status: Int, text: String,
                               serverDate: String?, usedToken: String): ApiResult {
        val body = try {
            JSONObject(text)
        } catch (e: JSONException) {
            Log.w("Api", "$method $apiPath answered $status without JSON")
            return ApiResult(0, failure(unreachableError()))
        }
        // A 200 answer with HTML or with JSON of another shape also counts as unreachable, and it
        // teaches nothing about the clock.
        if (body.opt("success") !is Boolean || body.opt("errors") !is JSONArray || body.opt("data") !is JSONObject) {
            Log.w("Api", "$method $apiPath answered $status with JSON that is not the standard answer")
            return ApiResult(0, failure(unreachableError()))
        }
        // The clock is learned from every standard answer, including error statuses, before the
        // session is handled.
        learnServerClock(serverDate)
        /** Only a rejection of the token that is still current ends the session: a request
         * that started under an earlier session does not erase the new one. */
        if (status == 401 && usedToken.isNotEmpty() && usedToken == token) {
            clearSession()
            onSessionExpired()
        }
        val currentUser = user
        if (status == 403) {
            val denied = body.optJSONObject("data")
            if (denied?.optBoolean("email_verification_required") == true
                    && currentUser != null && usedToken.isNotEmpty() && usedToken == token) {
                // A new object is built from a copy and swapped in as a whole, so the object
                // others already hold is not changed.
                user = JSONObject(currentUser.toString()).put("email_verified", false)
                persistSession()
                onEmailUnverified()
            }
        }
        return ApiResult(status, body)
    }

    /** Signs in with the e-mail address and the password. On success the data hold the user. */
    fun signIn(email: String, password: String): JSONObject {
        // With a damaged database the server is not contacted, and the error is returned as the
        // failure.
        store.getDamagedDatabaseError()?.let { return failure(it) }
        val reply = request("POST", "/api/user/sign-in/", JSONObject().put("email", email).put("password", password)).body
        if (!reply.optBoolean("success")) return reply
        val data = reply.optJSONObject("data") ?: return failure(unreachableError())
        val userObject = data.optJSONObject("user") ?: return failure(unreachableError())
        val newToken = data.optString("token")
        // A missing token or uuid in a successful answer is reported as the unreachable error, and
        // no session is taken over.
        if (!storeSession(newToken, userObject)) return failure(unreachableError())
        // A session that expired stopped the hybrid loop; the new one starts it again.
        app.restartSync()
        return success(JSONObject().put("user", user))
    }

    /** Signs out locally at once; the server is told in the background with the old token. */
    fun signOut(): JSONObject {
        val usedToken = token
        // The local session is cleared first, so the app is signed out even when the server cannot
        // be reached.
        clearSession()
        if (usedToken.isNotEmpty()) Thread(BackgroundTask(0, usedToken)).start()
        return success(JSONObject())
    }

    /** Creates a user account and signs the new user in. */
    fun signUp(firstName: String, lastName: String, email: String, password: String): JSONObject {
        store.getDamagedDatabaseError()?.let { return failure(it) }
        val reply = request("POST", "/api/user/sign-up/",
            JSONObject().put("first_name", firstName).put("last_name", lastName).put("email", email).put("password", password)).body
        if (!reply.optBoolean("success")) return reply
        val data = reply.optJSONObject("data") ?: return failure(unreachableError())
        val userObject = data.optJSONObject("user") ?: return failure(unreachableError())
        val newToken = data.optString("token")
        if (!storeSession(newToken, userObject)) return failure(unreachableError())
        app.restartSync()
        return success(JSONObject().put("user", user))
    }

    /** Asks the server for the password-reset mail. */
    fun forgotPassword(email: String): JSONObject =
        request("POST", "/api/user/forgot-password/", JSONObject().put("email", email)).body

    /** Whether the signed-in user's e-mail address is verified. */
    val emailVerified: Boolean get() {
        val current = user ?: return false
        return current.optBoolean("email_verified")
    }

    /** Is anybody signed in? */
    val isSignedIn: Boolean get() = token.isNotEmpty()

    fun isEmailVerified(): Boolean = emailVerified

    fun isReady(): Boolean = emailVerified

    fun isSessionValid(): Boolean = isSignedIn

    /** Whether the device has a network connection. */
    fun isConnected(): Boolean =
        (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** "online" when the device has a network connection, else "offline". */
    fun connectionState(): String = if (isConnected()) "online" else "offline"

    /** Fetches the signed-in user and stores it when the answer carries one. */
    fun readUser(): JSONObject {
        // Without a token, no request is sent.
        if (token.isEmpty())
            return failure(bilingualMessage("Authentication required.", "يجب تسجيل الدخول."))
        val askedWith = token
        val result = request("GET", "/api/user/read/", null)
        val data = result.body.optJSONObject("data")
        // Only a successful answer that carries a user object replaces the stored user. Other
        // answers are returned unchanged. An answer for a session that has since ended is dropped.
        if (result.body.optBoolean("success") && data?.optJSONObject("user") != null && token == askedWith) {
            user = data.optJSONObject("user")
            persistSession()
        }
        return result.body
    }

    /** Takes over a new session. Returns false when the token or the user's uuid is empty. */
    fun storeSession(newToken: String, newUserObject: JSONObject): Boolean {
        // This keeps an empty uuid from ever being stored as last_user_uuid.
        if (newToken.isEmpty() || newUserObject.optString("uuid").isEmpty()) return false
        token = newToken
        user = newUserObject
        /** When another account signs in than the last one, no company stays listed. */
        if (store.getSetting("last_user_uuid", "") != newUserObject.optString("uuid")) {
            store.execute("UPDATE companies SET listed = 0")
            store.putSetting("last_user_uuid", newUserObject.optString("uuid"))
        }
        persistSession()
        return true
    }

    fun clearSession() {
        token = ""
        user = null
        try { store.execute("DELETE FROM session") }
        catch (e: Exception) { Log.e("Api", "The session could not be deleted: ${e.message}") }
    }

    /** Runs the task while counting it as pending, and signals [released] when it ends. */
    fun <T> runLocked(task: () -> T): T {
        // The count goes up outside the try block, and the finally block always brings it back
        // down and signals, even when the task throws.
        lock.withLock { pending++ }
        try { return task() }
        finally {
            // A task that throws is counted as completed too.
            lock.withLock { pending--; completedRequests++; released.signalAll() }
        }
    }

    fun <T> runAuthorized(task: () -> T): T = runLocked(task)

    /** Learns the server clock from the Date header of a standard answer.
     *
     * Within [MAXIMUM_DRIFT] of the device clock, the device clock is trusted: it anchors the
     * clock if nothing is anchored yet, else only the last confirmed time advances. A bigger
     * difference anchors the clock to the server time. */
    private fun learnServerClock(serverDate: String?) {
        val serverMilliseconds = serverDate?.let {
            try { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }
            catch (e: DateTimeParseException) { return }
        } ?: return
        /** The date has whole seconds only, so half a second is added. */
        val learnedServerTime = serverMilliseconds + 500
        val now = ApiResponses.currentTime().wallClock
        try {
            // For example, a device clock at 10:00:01.000 and a Date of 10:00:00 give a learned
            // time of 10:00:00.500. The 500 ms difference is within the limit, so the device clock
            // is kept.
            if (abs(learnedServerTime - now) <= MAXIMUM_DRIFT) {
                // A negative syncedAt is read as nothing anchored yet.
                if (ApiResponses.syncedAt < 0) {
                    val db = store.writableDatabase
                    db.beginTransaction()
                    try {
                        // This branch anchors to the device time, not to the time from the header.
                        ApiResponses.serverTime = now
                        ApiResponses.syncedAt = SystemClock.elapsedRealtime()
                        storeClockAnchor()
                        storeConfirmedServerTime()
                        // The callback runs inside the transaction. If it throws,
                        // setTransactionSuccessful is skipped and the writes are rolled back.
                        onClockLearned()
                        db.setTransactionSuccessful()
                    } finally { db.endTransaction() }
                    return
                }
                // Once anchored, a small difference only moves the confirmed time forward and
                // never re-anchors the clock.
                // The database is taken before the lock, as the anchoring branches take them.
                store.runInTransaction { storeConfirmedServerTime() }
                return
            }
            store.runInTransaction(ClockSyncTask(learnedServerTime, this))
        } catch (e: Exception) {
            Log.e("Api", "The server clock could not be learned: ${e.message}")
        }
    }

    /**
     * elapsedRealtime restarts at each boot, so the boot count is stored to tell which boot the
     * since-boot value belongs to. An unknown boot count is stored as JSON null.
     */
    fun storeClockAnchor() {
        try {
            val anchor = JSONObject()
                .put("server_milliseconds", ApiResponses.serverTime)
                .put("since_boot_milliseconds", ApiResponses.syncedAt)
                .put("boot_count", bootCount ?: JSONObject.NULL)
            store.putSetting("clock_anchor", anchor.toString())
        } catch (e: Exception) { Log.e("Api", "The clock anchor could not be stored: ${e.message}") }
    }

    /** Stores the current server time when it is later than the last confirmed one. */
    @Synchronized
    fun storeConfirmedServerTime() {
        val serverTime = ApiResponses.serverTime
        // The confirmed time is the time since the anchor plus the server time at the anchor. With
        // serverTime 1,000,000, syncedAt 5,000 and elapsedRealtime 8,000, it is 1,003,000.
        val confirmed = SystemClock.elapsedRealtime() - ApiResponses.syncedAt + serverTime
        // The floor never moves backward, and an equal value is not written again.
        if (confirmed <= ApiResponses.floorTime) return
        ApiResponses.floorTime = confirmed
        try { store.putSetting("last_confirmed_server_milliseconds", confirmed.toString()) }
        catch (e: Exception) { Log.e("Api", "The last confirmed server time could not be stored: ${e.message}") }
    }

    fun persistSession() {
        try {
            // The fixed id 1 keeps a single session row, which each call replaces. Only the token
            // is encrypted. A null user is stored as the text null.
            store.execute("INSERT OR REPLACE INTO session (id, token, user) VALUES (1, ?, ?)",
                encrypt(token), user.toString())
        } catch (e: Exception) { Log.e("Api", "The session could not be stored: ${e.message}") }
    }

    companion object {
        /** The server that the client talks to. */
        @JvmField val SERVER: String = System.getProperty("vallador.api", "https://nimbo.example")
        const val INTERACTIVE_TIMEOUT = 30 * 1000
        const val BACKGROUND_TIMEOUT = 120 * 1000
        /** The largest difference between server and device clock that still trusts the device. */
        const val MAXIMUM_DRIFT = 2 * 1000L

        /** For Java callers: a request with the default timeout and no upload. The last
         * argument is the default-argument mask they pass, and is not used. */
        @JvmStatic
        fun send(api: ApiClient, method: String, apiPath: String, body: JSONObject?, defaults: Int): ApiResult =
            api.request(method, apiPath, body)

        @JvmStatic
        fun request(api: ApiClient, method: String, apiPath: String, body: JSONObject?, defaults: Int): ApiResult =
            api.request(method, apiPath, body)

        /** Encrypts with the session key; the IV comes first in the result. */
        private fun encrypt(plain: String): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey())
            // The key store picks the IV during init for encryption. For GCM it is 12 bytes, which
            // is the length [decrypt] expects.
            val iv = cipher.iv
            val encrypted = cipher.doFinal(plain.toByteArray())
            return iv + encrypted
        }

        /** Decrypts what [encrypt] produced: a 12-byte IV, then the ciphertext. */
        fun decrypt(data: ByteArray): String {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag is checked by doFinal, which throws when the data or the key do not
            // match.
            cipher.init(Cipher.DECRYPT_MODE, sessionKey(), GCMParameterSpec(128, data, 0, 12))
            val clear = cipher.doFinal(data, 12, data.size - 12)
            return String(clear)
        }

        private fun sessionKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The Android key store must be loaded before keys can be read. It takes no stream and
            // no password.
            keyStore.load(null)
            val storedKey = keyStore.getKey("vallador-session", null)
            if (storedKey is SecretKey) return storedKey
            /** The key is created once in the Android key store. */
            val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            keyGenerator.init(
                KeyGenParameterSpec.Builder("vallador-session", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            return keyGenerator.generateKey()
        }
    }
}
