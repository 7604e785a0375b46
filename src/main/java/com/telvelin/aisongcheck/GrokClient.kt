/*
 * Asks the xAI Responses API how likely a track is to be AI-generated and returns a score from 0
 * to 100. score first calls ask without web search, using a schema that also returns a lookup
 * flag; only when that flag is true does it call ask again with the web-search tool and a schema
 * that holds just the percent. ask builds the JSON body, posts it through the shared OkHttpClient
 * and passes the reply to parseVerdict, which tries the structured text parts, then the whole
 * body, then regex fallbacks. HTTP failures become IOExceptions with readable messages from
 * humanError.
 */
package com.telvelin.aisongcheck

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * grok-4.3 on xAI /v1/responses.
 *
 * Speed: a fast knowledge-only check runs first (no live search). Only when the
 * model is unsure (lookup=true) do we run ONE capped web search.
 */
class GrokClient(
    private val apiKey: String,
    private val http: OkHttpClient = defaultClient(),
) {
    /**
     * Removes every whitespace character, inner ones included, so a key pasted as "abc \n" is sent
     * as "abc"; all Bearer headers use this value, not apiKey.
     */
    private val key = apiKey.replace(Regex("\\s"), "")

    /** Percent AI estimate, 0–100. */
    fun score(track: Track): Int {
        // The knowledge-only pass decides whether a second pass is needed; when its lookup is
        // false its percent is the final answer.
        val first = ask(track, search = false)
        if (!first.needsLookup) return first.percent
        // The search pass uses percentSchema, so parseObject reports its lookup as false, and no
        // third call is made.
        return ask(track, search = true).percent
    }

    /**
     * needsLookup mirrors the model's lookup field, reads false when the reply omits it, and takes
     * defaultNeedsLookup only when the score came from a regex.
     */
    private data class Verdict(val percent: Int, val needsLookup: Boolean)

    /**
     * Prompt, reasoning effort and schema all switch on search: the knowledge pass sends effort
     * "none" with lookupSchema, and the search pass sends effort "low" with percentSchema.
     */
    private fun ask(track: Track, search: Boolean): Verdict {
        val body = JSONObject()
            .put("model", MODEL)
            .put("reasoning", JSONObject().put("effort", if (search) "low" else "none"))
            .put(
                "input",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("role", "system")
                            .put("content", if (search) SEARCH_PROMPT else KNOWLEDGE_PROMPT),
                    )
                    .put(
                        JSONObject()
                            .put("role", "user")
                            .put("content", userPrompt(track, search)),
                    ),
            )
            .put(
                "text",
                JSONObject().put(
                    "format",
                    JSONObject()
                        .put("type", "json_schema")
                        .put("name", "ai_song_score")
                        .put("strict", true)
                        .put("schema", if (search) percentSchema() else lookupSchema()),
                ),
            )

        /**
         * Only the search pass gets the web_search tool, and max_turns and max_tool_calls of 1
         * limit it to a single search.
         */
        if (search) {
            body.put("tools", JSONArray().put(JSONObject().put("type", "web_search")))
            body.put("max_turns", 1)
            body.put("max_tool_calls", 1)
        }

        val request = Request.Builder()
            .url(ENDPOINT)
            .addHeader("Authorization", "Bearer $key")
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON))
            .build()

        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A 400 on the knowledge pass whose body mentions reasoning is taken as a
                    // refusal of effort "none", and the call is repeated once with effort "low"
                    // instead of failing; the search pass already sends "low", so it never takes
                    // this branch.
                    if (!search && response.code == 400 && raw.contains("reasoning")) {
                        return askWithLowReasoning(track)
                    }
                    throw IOException(humanError(response.code, raw))
                }
                // With defaultNeedsLookup = search, a bare regex score on the knowledge pass
                // yields needsLookup false, so it never starts a search.
                parseVerdict(raw, defaultNeedsLookup = search)
            }
        } catch (e: InterruptedIOException) {
            // Read, write and call timeouts arrive as InterruptedIOException (socket timeouts are
            // a subclass) and are reported as a wait, not a key problem.
            throw IOException("Grok is still working. Tap Try again — this is a wait, not a bad key.")
        }
    }

    /**
     * Repeats the knowledge pass with effort "low" but the same prompt and lookupSchema, so its
     * Verdict can still send score on to the search pass.
     */
    private fun askWithLowReasoning(track: Track): Verdict {
        val body = JSONObject()
            .put("model", MODEL)
            .put("reasoning", JSONObject().put("effort", "low"))
            .put(
                "input",
                JSONArray()
                    .put(JSONObject().put("role", "system").put("content", KNOWLEDGE_PROMPT))
                    .put(JSONObject().put("role", "user").put("content", userPrompt(track, search = false))),
            )
            .put(
                "text",
                JSONObject().put(
                    "format",
                    JSONObject()
                        .put("type", "json_schema")
                        .put("name", "ai_song_score")
                        .put("strict", true)
                        .put("schema", lookupSchema()),
                ),
            )

        val request = Request.Builder()
            .url(ENDPOINT)
            .addHeader("Authorization", "Bearer $key")
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON))
            .build()

        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException(humanError(response.code, raw))
            return parseVerdict(raw, defaultNeedsLookup = false)
        }
    }

    /**
     * Sources are tried in order: each text part from extractTexts, then the raw body as a JSON
     * object, then the two regexes over the raw body; an object without ai_percent is skipped.
     */
    private fun parseVerdict(raw: String, defaultNeedsLookup: Boolean): Verdict {
        for (text in extractTexts(raw)) {
            parseObject(text)?.let { return it }
        }
        parseObject(raw)?.let { return it }
        val bare = extractPercent(raw) ?: throw IOException("Grok replied, but no score was found.")
        return Verdict(bare, defaultNeedsLookup)
    }

    private fun extractTexts(raw: String): List<String> {
        val root = JSONObject(raw)
        val out = mutableListOf<String>()
        // output_text, when not blank, goes first, then each non-blank text in output[].content[]
        // in array order; entries that are missing or are not objects are skipped.
        root.optString("output_text").takeIf { it.isNotBlank() }?.let { out += it }
        val output = root.optJSONArray("output") ?: return out
        for (i in 0 until output.length()) {
            val part = output.optJSONObject(i) ?: continue
            val content = part.optJSONArray("content") ?: continue
            for (j in 0 until content.length()) {
                val text = content.optJSONObject(j)?.optString("text").orEmpty()
                if (text.isNotBlank()) out += text
            }
        }
        return out
    }

    /**
     * Returns null when the text is not a JSON object, has no ai_percent, or ai_percent cannot be
     * read as an int. For example, {"ai_percent": 140, "lookup": true} gives Verdict(100, true)
     * after clamping.
     */
    private fun parseObject(text: String): Verdict? =
        runCatching {
            val obj = JSONObject(text.trim())
            if (!obj.has("ai_percent")) return null
            Verdict(
                percent = obj.getInt("ai_percent").coerceIn(0, 100),
                needsLookup = obj.optBoolean("lookup", false),
            )
        }.getOrNull()

    private fun extractPercent(text: String): Int? {
        // The ai_percent pattern wins over the bare one. Up to three digits are captured and
        // clamped, so "ai_percent": 250 gives 100, and "85 % ai" gives 85 through the
        // case-insensitive bare pattern.
        val m = PERCENT_IN_JSON.find(text) ?: PERCENT_BARE.find(text)
        return m?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(0, 100)
    }

    private fun humanError(code: Int, raw: String): String {
        val message = runCatching {
            JSONObject(raw).optJSONObject("error")?.optString("message").orEmpty()
        }.getOrDefault("")
        // Auth and rate-limit codes get fixed messages whatever the body says. Other codes use the
        // server's error.message when the body has one, else a generic text; a 502 with an HTML
        // body, for example, gives "Grok request failed (HTTP 502).".
        return when (code) {
            401, 403 -> "Grok rejected the API key. Open settings and paste a key from console.x.ai."
            429 -> "Grok rate-limited this check. Try again in a minute."
            else -> message.ifBlank { "Grok request failed (HTTP $code)." }
        }
    }

    /**
     * The album line is left out when blank; the search pass adds the single query to run and the
     * instruction to stop after it.
     */
    private fun userPrompt(track: Track, search: Boolean): String = buildString {
        appendLine("Title: ${track.title}")
        appendLine("Artist: ${track.displayArtist}")
        if (track.album.isNotBlank()) appendLine("Album: ${track.album}")
        appendLine("Source: YouTube Music now playing")
        if (search) {
            appendLine()
            appendLine("Run at most ONE web search: \"${track.title} ${track.displayArtist} real song discography OR AI generated Suno\"")
            appendLine("Decide if this TITLE is actually in that artist's catalog. Then return ai_percent. Do not search again.")
        }
    }

    /**
     * Used only on the search pass: one required integer from 0 to 100 and no other properties, so
     * the reply carries no lookup flag.
     */
    private fun percentSchema(): JSONObject = JSONObject()
        .put("type", "object")
        .put(
            "properties",
            JSONObject().put(
                "ai_percent",
                JSONObject().put("type", "integer").put("minimum", 0).put("maximum", 100),
            ),
        )
        .put("required", JSONArray().put("ai_percent"))
        .put("additionalProperties", false)

    /**
     * Used on the knowledge pass: both fields are required, and the description tells the model to
     * set lookup to true unless it knows the title.
     */
    private fun lookupSchema(): JSONObject = JSONObject()
        .put("type", "object")
        .put(
            "properties",
            JSONObject()
                .put("ai_percent", JSONObject().put("type", "integer").put("minimum", 0).put("maximum", 100))
                .put(
                    "lookup",
                    JSONObject().put("type", "boolean")
                        .put("description", "true unless this exact title is a known real song in that artist's catalog"),
                ),
        )
        .put("required", JSONArray().put("ai_percent").put("lookup"))
        .put("additionalProperties", false)

    /**
     * ENDPOINT is a getter, so the system property is read again on every request and may change
     * between calls.
     */
    companion object {
        /** xAI's endpoint, unless the system property aicheck.endpoint points elsewhere. */
        private val ENDPOINT: String
            get() = System.getProperty("aicheck.endpoint") ?: "https://api.x.ai/v1/responses"
        private const val MODEL = "grok-4.3"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // Fallbacks for replies that do not parse as a JSON object: the first finds an ai_percent
        // key inside partial JSON, the second a phrase such as "72% AI".
        private val PERCENT_IN_JSON = Regex("""ai_percent"\s*:\s*(\d{1,3})""")
        private val PERCENT_BARE = Regex("""\b(\d{1,3})\s*%\s*AI\b""", RegexOption.IGNORE_CASE)

        // The first-pass prompt asks for lookup=true whenever the exact title is not recognised,
        // and that flag is what sends score to the search pass.
        private const val KNOWLEDGE_PROMPT = """
You estimate whether this specific recording is AI-generated
(Suno, Udio, Riffusion, or a fake upload using a famous name)
versus a real human catalog track.

Do NOT search the web. Score from what you already know.

A famous artist NAME is not enough. AI farms often upload new
fake songs credited to Scorpions, Queen, The Beatles, etc.

Set lookup=false ONLY if this exact TITLE is a known real song
by that artist (a documented catalog/radio/album track you can
name as authentic). Example: "Rock You Like a Hurricane" /
Scorpions → lookup=false, ai_percent=0.

Set lookup=true if:
- you do not recognize this exact title in that artist's catalog
- the title sounds like a generic AI ballad under a famous name
- the artist spelling is off, or it is "Scorpions Topic",
  "Scorpions Official", a cover mill, or a similar fake credit
- there is any real chance this is a Suno/Udio upload

Scoring:
- 0: this specific title is a known human recording
- 1-29: almost certainly that known human recording
- 30-69: mixed, or you are not sure this title is real catalog
- 70-99: strong evidence of generative-AI origin
- 100: confirmed AI-generated
"""

        // The second-pass prompt mentions no lookup field, which matches percentSchema.
        private const val SEARCH_PROMPT = """
You estimate whether this specific recording is AI-generated
versus a real human catalog track. Famous artist names get
faked — verify the TITLE, not just the band.

You may run at most ONE web search, then stop and return
ai_percent. Search for the exact title + artist and whether
it is a real discography track or an AI/Suno/Udio fake.
Do not browse extra pages. Do not search again.

Scoring:
- 0: confirmed real catalog recording by that artist
- 1-29: almost certainly a real catalog recording
- 30-69: mixed or not enough evidence
- 70-99: strong evidence this title is not real catalog / is AI
- 100: confirmed AI-generated or fake-artist upload
"""

        // The constructor's default client; callTimeout limits each whole call to 90 seconds, and
        // its expiry reaches ask as an InterruptedIOException.
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build()
    }
}
