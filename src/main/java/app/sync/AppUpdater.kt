package app.sync

import android.content.Context
import android.util.Base64
import android.util.Log
import com.vallador.android.ValladorApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the app current. The update feed reports the newest version along with its
 * size and a digest of the file; the app records that information, fetches the update
 * when one has been published, and tells its listener that it is ready. When the feed
 * marks the download link as external, only the version number is published and nothing
 * is downloaded.
 */
class AppUpdater(
    private val application: ValladorApplication,
    private val database: LocalDatabaseHelper
) {

    private val baseUrl = System.getProperty("vallador.updates", "https://updates.example")

    /** Version number reported by the feed, or empty when the app is up to date. */
    @Volatile
    @JvmField var downloadedVersion: String = ""
    var latestVersion: String get() = downloadedVersion
        private set(value) { downloadedVersion = value }

    /** Newest release record from the feed, or null when the app is up to date. */
    @Volatile
    @JvmField var updateInfo: JSONObject? = null
    var latestRelease: JSONObject? get() = updateInfo
        set(value) { updateInfo = value }

    /** Downloaded package that is ready to install. */
    @Volatile
    @JvmField var downloadedApk: File? = null
    var apkFile: File? get() = downloadedApk
        set(value) { downloadedApk = value }

    /** The application, as the install step starts activities from it. */
    @JvmField val context: Context = application

    /** The settings, as the update checks read them. */
    val preferences = Preferences()

    inner class Preferences {
        fun getString(key: String, fallback: String): String = database.getSetting(key, fallback)
    }

    private val downloading = AtomicBoolean(false)
    private val updatesDir = File(application.cacheDir, "updates")

    /** Called with the version of the update that is ready to install, or an empty string. */
    @Volatile
    var updateReady: (String) -> Unit = {}

    /** Called with the download progress, from 0 to 100. */
    @Volatile
    var downloadProgress: (Int) -> Unit = {}

    /** Checks for an update now and downloads it when there is one. */
    fun downloadUpdate() = checkForUpdate()

    /** Compares the feed's version with the installed one, downloads the update when it is newer. */
    fun checkForUpdate() {
        // A failed check leaves the known state as it is.
        val release = fetchLatestRelease() ?: return

        // A 404 yields an empty object, so the version is empty and never newer; the else branch
        // then clears any update that was known.
        val version = release.optString("version")
        if (newerThanInstalled(version)) {
            latestRelease = release
            if (release.optString("download_link_type") == "external") {
                // An external download link is not fetched here; only the version is published.
                latestVersion = version
                updateReady(version)
                return
            }
            // The same version was already downloaded and the file is still there, so listeners
            // are told again without fetching it.
            if (latestVersion == version && apkFile?.exists() == true) {
                updateReady(version)
                return
            }
            // Only one download runs at a time. A check that overlaps a running download returns
            // at once and does not wait for it.
            if (!downloading.compareAndSet(false, true)) return
            try {
                val target = File(updatesDir, "App-Android-$version.apk")
                val part = File(updatesDir, "App-Android-$version.apk.part")
                downloadUpdate(release, version, target, part)
            } finally {
                downloading.set(false)
            }
        } else if (latestRelease != null || latestVersion.isNotEmpty()) {
            // The fields are cleared before the listener runs, so it receives an empty string and
            // sees no pending update.
            latestRelease = null
            latestVersion = ""
            apkFile = null
            updateReady(latestVersion)
        }
    }

    /** @return the latest application record, an empty object when no build exists, or null on failure. */
    private fun fetchLatestRelease(): JSONObject? {
        try {
            val connection = URL("$baseUrl/api/applications/android/latest/")
                .openConnection() as HttpURLConnection
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            // A 404 means no build is published, which is reported as an empty object rather than
            // as a failure.
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                connection.disconnect()
                return JSONObject()
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return null
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()

            val payload = JSONObject(body)
            // A body without data.application is treated like a failed check.
            return payload.optJSONObject("data")?.optJSONObject("application")
        } catch (e: IOException) {
            Log.w("Updates", "The update check failed: ${e.message}")
            return null
        } catch (e: JSONException) {
            Log.w("Updates", "The update feed is not valid: ${e.message}")
            return null
        }
    }

    /** @return whether [version] is newer than the installed one, comparing dot-separated numbers. */
    private fun newerThanInstalled(version: String): Boolean {
        // Version of this build.
        val current = "2.15.0".split(".")
        val latest = version.split(".")
        val length = maxOf(current.size, latest.size)
        // Missing or non-numeric parts count as 0. "2.15" equals "2.15.0", and "2.16.0" is newer
        // at the second part.
        for (i in 0 until length) {
            val a = current.getOrNull(i)?.toIntOrNull() ?: 0
            val b = latest.getOrNull(i)?.toIntOrNull() ?: 0
            if (a != b) return b > a
        }
        return false
    }

    /** Downloads the package and checks its size and digest before making it available. */
    private fun downloadUpdate(release: JSONObject, version: String, target: File, part: File) {
        try {
            updatesDir.mkdirs()
            // Remove every file other than the current package.
            updatesDir.listFiles()?.forEach { if (it != target) it.delete() }

            // A finished package from an earlier run is reused if its size matches and its digest
            // equals the feed's. When the feed gives no size, only the digest is compared.
            if (target.exists() && (release.optLong("file_size") == 0L || target.length() == release.optLong("file_size"))
                && computeSha512(target) == release.optString("file_sha512")
            ) {
                apkFile = target
                latestVersion = version
                downloadProgress(100)
                updateReady(version)
                return
            }

            val connection = URL("$baseUrl/api/applications/${release.optString("uuid")}/download/")
                .openConnection() as HttpURLConnection
            connection.connectTimeout = 60000
            connection.readTimeout = 60000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return
            }

            // Falls back to Content-Length, which is -1 when unknown. In that case no progress is
            // reported until the end.
            val total = if (release.optLong("file_size") > 0) release.optLong("file_size")
            else connection.contentLengthLong
            val digest = MessageDigest.getInstance("SHA-512")
            connection.inputStream.use { input ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(65536)
                    var received = 0L
                    var reportedPercent = -1
                    var read: Int
                    // read returns -1 at end of stream. A zero-length read just loops again.
                    while (input.read(buffer).also { read = it } >= 0) {
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        received += read
                        if (total > 0) {
                            // Capped at 99 so that 100 is sent only after the digest check and
                            // rename. Example: 5,000,000 of 20,000,000 bytes gives 25.
                            val percent = min(99, (received * 100 / total).toInt())
                            if (percent != reportedPercent) {
                                reportedPercent = percent
                                downloadProgress(percent)
                            }
                        }
                    }
                }
            }
            connection.disconnect()

            val expectedDigest = release.optString("file_sha512")
            // When the feed reports no digest, the check is skipped.
            if (expectedDigest.isNotEmpty()
                && Base64.encodeToString(digest.digest(), Base64.NO_WRAP) != expectedDigest
            ) {
                Log.w("Updates", "The downloaded update does not match the feed's checksum.")
                part.delete()
                return
            }
            // The download is written to the .part file and renamed only after verification, so
            // the target never holds a partial or mismatched file.
            if (!part.renameTo(target)) {
                part.delete()
                return
            }

            apkFile = target
            latestVersion = version
            downloadProgress(100)
            updateReady(version)
        } catch (e: IOException) {
            Log.w("Updates", "The update could not be downloaded: ${e.message}")
            part.delete()
        }
    }

    companion object {

        /** @return a SHA-512 digest of the file, encoded the way the feed reports it. */
        fun computeSha512(file: File): String {
            val digest = MessageDigest.getInstance("SHA-512")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                var read: Int
                while (input.read(buffer).also { read = it } >= 0) {
                    digest.update(buffer, 0, read)
                }
            }
            // NO_WRAP keeps the encoding on one line, so it compares equal to the feed's value.
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
        }
    }
}
