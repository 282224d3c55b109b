/*
 * Sends a sign-out request to the server from a worker thread. Kind 0 treats the target as a
 * bearer token and POSTs an empty JSON object to the sign-out path of a base URL read from a
 * system property. An I/O failure is logged rather than thrown, and other kinds do nothing.
 */
package app.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class BackgroundTask(val kind: Int, val target: Any?) : Runnable {
	override fun run() {
		when(kind){
			0 -> {
                val tok = target as String
                try {
                    val connection = (URL(System.getProperty("vallador.service", "https://service.example") + "/api/user/sign-out/").openConnection() as HttpURLConnection).apply {
                        connectTimeout = 5_000
                        readTimeout = 5_000
                        requestMethod = "POST"
                        setRequestProperty("Authorization", "Bearer $tok")
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true
                    }
                    connection.outputStream.use { it.write("{}".toByteArray()) }
                    // Reading the response code sends the request and waits for the reply; the
                    // value itself is discarded.
                    connection.responseCode
                    connection.disconnect()
                } catch (e: IOException) {
                    QueryBuilder.logError("Signing out on the server failed: ", e.message, "Api")
                }
            }
		}
	}
}
