// Stand-in for xAI's /v1/responses (Grok), which can't be reached here; not xAI's server. It serves
// HTTP on a loopback port, accepts only the Bearer key it was started with, and computes each
// verdict from the title and artist in the request's user input against catalog.tsv, a small list
// of known songs: how much of the title a song of that artist in the catalog shares.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class GrokStandIn(private val key: String, catalog: File = File("stubs/catalog.tsv")) : AutoCloseable {

    private val songs = catalog.readLines().filter { it.isNotBlank() }.map { line ->
        line.split('\t').let { (title, artist) -> title.lowercase() to artist.lowercase() }
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/v1/responses", ::handle)
        start()
    }

    /** The URL that the app's aicheck.endpoint property takes. */
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/v1/responses"

    private fun handle(exchange: HttpExchange) {
        val request = exchange.requestBody.readBytes().decodeToString()
        val (code, body) = if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            401 to JSONObject().put("error", JSONObject().put("message", "Incorrect API key provided."))
        } else {
            200 to answer(JSONObject(request))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(request: JSONObject): JSONObject {
        val input = request.getJSONArray("input")
        val user = (0 until input.length()).map { input.getJSONObject(it) }
            .first { it.getString("role") == "user" }.getString("content")
        fun line(name: String) =
            Regex("^$name: (.*)$", RegexOption.MULTILINE).find(user)?.groupValues?.get(1)?.trim()?.lowercase().orEmpty()
        val title = line("Title")
        val artist = line("Artist")
        val match = songs.filter { it.second == artist }.maxOfOrNull { overlap(it.first, title) } ?: 0.0
        val search = request.optJSONArray("tools")?.toString().orEmpty().contains("web_search")
        // The knowledge call (no web_search tool) knows catalog songs only: for any other it is
        // unsure (50) and asks for a lookup. The search call scores by the catalog's closest title.
        val known = match == 1.0
        // The verdict depends only on the Title and Artist lines and the catalog. The model,
        // reasoning effort and the rest of the request are never read, unlike xAI's service, where
        // a model writes the answer.
        val verdict = JSONObject().put("ai_percent", if (search || known) ((1 - match) * 100).roundToInt() else 50)
        if (!search) verdict.put("lookup", !known)
        val text = JSONObject().put("type", "output_text").put("text", verdict.toString())
        val message = JSONObject().put("type", "message").put("role", "assistant").put("content", JSONArray().put(text))
        return JSONObject().put("object", "response").put("output", JSONArray().put(message))
    }

    /** Shared words over all words of the two titles: 1 for the same title, 0 for none in common. */
    private fun overlap(a: String, b: String): Double {
        fun words(title: String) = title.split(Regex("\\W+")).filter { it.isNotEmpty() }.toSet()
        val (x, y) = words(a) to words(b)
        return if (x.isEmpty() && y.isEmpty()) 0.0 else (x intersect y).size.toDouble() / (x union y).size
    }

    override fun close() = server.stop(0)
}
