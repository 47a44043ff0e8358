/*
 * Registers the device's push token with the store server through one blocking JSON POST. Every
 * failure becomes a warning log, so callers never see an exception.
 */
package space.alnevex.store.notifications

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import space.alnevex.store.BuildConfig

/**
 * Hands the push token to the store server, which sends its notifications to it.
 */
object FcmRegistrar {

    private const val TAG = "FcmRegistrar"

    /**
     * Blocking POST of {"token": token}; a failure is logged, not thrown.
     */
    fun register(token: String) {
        try {
            // The call runs on the caller's thread. Android refuses network calls on the main
            // thread, so a call from there only ends in the log below.
            val connection = URL("${BuildConfig.SERVER_URL}/api/fcm/register").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                // Connecting and reading each give up after 15 seconds; a timeout is caught and
                // logged.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is the JSON object {"token":"…"}. The use block closes the stream
                // before the response code is read.
                connection.outputStream.use { it.write(Json.encodeToString(mapOf("token" to token)).toByteArray()) }
                // Reading responseCode sends the request. Any code other than 200 is only logged,
                // and the token is not sent again.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Token registration failed: HTTP ${connection.responseCode}")
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Token registration failed", e)
        }
    }
}
