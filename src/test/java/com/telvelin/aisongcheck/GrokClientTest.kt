/*
 * Tests GrokClient.score with no network. score builds an OkHttpClient whose interceptor answers
 * each call from a queue of (code, body) pairs and records every request body as JSON in requests.
 * This lets a test check both the returned percent and what was sent. The number of pairs must
 * match the calls the client makes, or removeFirst throws. failure expects score to throw an
 * IOException and returns the message.
 */
package com.telvelin.aisongcheck

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** GrokClient's rules, against an HTTP client that answers from a list (0 stands for a read timeout, -1 for no
 * answer within the whole-call timeout). */
class GrokClientTest {
    private val track = Track("Song", "Artist")
    /**
     * The list is shared across score calls within one test; the first test clears it between its
     * two scenarios.
     */
    private val requests = mutableListOf<JSONObject>()

    private fun score(vararg replies: Pair<Int, String>): Int {
        val queue = ArrayDeque(replies.toList())
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            requests += JSONObject(Buffer().also { chain.request().body!!.writeTo(it) }.readUtf8())
            val (code, body) = queue.removeFirst()
            // Code 0 throws a read timeout from inside the interceptor, as a socket that stopped
            // answering would.
            if (code == 0) throw SocketTimeoutException()
            // Code -1 sleeps past the one-second callTimeout, so the call is cancelled before its
            // reply counts. coerceAtLeast turns that -1 into 200 only so a response can still be
            // built.
            if (code == -1) Thread.sleep(2_000)
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code.coerceAtLeast(200)).message("")
                .body(body.toResponseBody()).build()
        }.callTimeout(1, TimeUnit.SECONDS).build()
        // No server sees this key, so its value plays no part here.
        return GrokClient("xai-key", http).score(track)
    }

    /**
     * Builds the nested output[0].content[0].text shape that holds the verdict text.
     */
    private fun output(text: String) = JSONObject().put(
        "output",
        JSONArray().put(JSONObject().put("content", JSONArray().put(JSONObject().put("text", text)))),
    ).toString()

    private fun failure(vararg replies: Pair<Int, String>) =
        assertThrows(IOException::class.java) { score(*replies) }.message

    @Test
    fun `the search call runs only when the knowledge call asks for a lookup`() {
        assertEquals(12, score(200 to output("""{"ai_percent":12,"lookup":false}""")))
        assertEquals(1, requests.size)
        requests.clear()
        assertEquals(88, score(200 to output("""{"ai_percent":50,"lookup":true}"""), 200 to output("""{"ai_percent":88}""")))
        // Only the second request carries tools, which is how the search call differs from the
        // knowledge call.
        assertEquals(listOf(false, true), requests.map { it.has("tools") })
    }

    @Test
    fun `a 400 about reasoning is retried once with low effort, another 400 is not`() {
        val reasoning = """{"error":{"message":"reasoning effort none is not supported"}}"""
        // Two replies are queued because the client retries once; the recorded efforts show none
        // first, then low.
        assertEquals(7, score(400 to reasoning, 200 to output("""{"ai_percent":7,"lookup":false}""")))
        assertEquals(listOf("none", "low"), requests.map { it.getJSONObject("reasoning").getString("effort") })
        // When the retry also fails, the message from the error body becomes the exception's
        // message.
        assertEquals("reasoning effort none is not supported", failure(400 to reasoning, 400 to reasoning))
        assertEquals("bad input", failure(400 to """{"error":{"message":"bad input"}}"""))
    }

    @Test
    fun `verdicts come from output_text, the body itself or a bare percent, clamped to 0-100`() {
        // 150 is clamped down to 100.
        assertEquals(100, score(200 to JSONObject().put("output_text", """{"ai_percent":150}""").toString()))
        assertEquals(85, score(200 to """{"ai_percent": 85, "lookup": false}"""))
        // With no JSON in the text, the number before the percent sign is taken: 40.
        assertEquals(40, score(200 to output("I would say 40 % AI.")))
        assertEquals(3, requests.size) // a bare percent asks for no lookup
        assertEquals("Grok replied, but no score was found.", failure(200 to output("no idea")))
    }

    @Test
    fun `HTTP errors and timeouts get the user's wording`() {
        assertEquals("Grok rejected the API key. Open settings and paste a key from console.x.ai.", failure(403 to "{}"))
        assertEquals("Grok rate-limited this check. Try again in a minute.", failure(429 to "{}"))
        assertEquals("Grok request failed (HTTP 500).", failure(500 to "Internal error"))
        // A read timeout and a callTimeout cancel both lead to the same wait message.
        assertEquals("Grok is still working. Tap Try again — this is a wait, not a bad key.", failure(0 to ""))
        assertEquals("Grok is still working. Tap Try again — this is a wait, not a bad key.", failure(-1 to "{}"))
    }
}
