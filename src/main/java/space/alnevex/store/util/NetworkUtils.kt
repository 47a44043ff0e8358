/*
 * Fetches a URL and decodes its JSON body into the requested type. The outcome is returned as a
 * Result instead of being thrown.
 */
package space.alnevex.store.util

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json

object NetworkUtils {

    @PublishedApi
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * GETs url and decodes its JSON body as T. An answer other than 200, or any exception, is a
     * failure.
     */
    inline fun <reified T> getHttpRequest(url: String): Result<T> = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Any code other than 200 becomes an IOException inside runCatching, so a 404 arrives
            // as a failed Result with the URL in its message.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            json.decodeFromString<T>(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
