// Stand-in for the click-track server, not the real one: an HTTP server on this machine's loopback
// address, on a port that the OS picks, that takes POST /v1/sdk/track/click and keeps what it got.
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class ClickTrackServer : AutoCloseable {

    /**
     * One request received: its headers, names in lower case, and its JSON body.
     */
    class Received(val headers: Map<String, String>, val body: JsonObject)

    val received: MutableList<Received> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * The address to set as the host's base URL.
     */
    val baseUrl: String = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    init {
        server.createContext("/v1/sdk/track/click") { exchange ->
            val body = runCatching {
                Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            }.getOrNull()
            if (body != null) {
                received.add(Received(exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }, body))
            }
            val isClick = exchange.requestMethod == "POST" && body != null && "meta_data" in body && "tracking_data" in body
            exchange.sendResponseHeaders(if (isClick) 200 else 400, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
