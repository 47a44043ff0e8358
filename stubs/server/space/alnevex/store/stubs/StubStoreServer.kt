// Stand-in for the store's server, on 127.0.0.1: a GET answers the file of its path in the data
// folder (404 when there is none), and a POST stores its body as the file of its path there.
package space.alnevex.store.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class StubStoreServer(private val dataDir: File, port: Int = 18347) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val file = File(dataDir, exchange.requestURI.path.trimStart('/'))
            val body = if (exchange.requestMethod == "POST") {
                file.parentFile.mkdirs()
                file.writeBytes(exchange.requestBody.readBytes())
                """{"success":true}""".toByteArray()
            } else {
                file.takeIf { it.isFile }?.readBytes()
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
