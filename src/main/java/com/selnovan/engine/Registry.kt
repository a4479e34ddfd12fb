/*
 * Talks to a device registry server over HTTP. `register` posts a JSON payload to `/v1/register`
 * and returns `RegisterResult`, while `status` queries `/v1/status` with URL-encoded parameters
 * and returns `RegistryStatus`. Both go through `request`, which sends an optional body, reads the
 * reply and disconnects on every path. `friendly` turns server error codes into user text, and all
 * network calls block.
 */
package com.selnovan.engine

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** Client for the device registry server. Plain HttpURLConnection, no deps. */
object Registry {

    /**
     * Unknown keys and lenient syntax are accepted, so extra fields in a reply do not fail
     * parsing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Map the server's short error codes to text a user actually understands. */
    fun friendly(error: String?): String = when (error) {
        "invalid_code"   -> "That invite code is not valid. Check it and try again."
        "code_used_up"   -> "That invite code has already been used on the most devices it allows."
        "blocked",
        "code_blocked"   -> "This invite is no longer active."
        "rate_limited"   -> "Too many tries. Wait a minute and try again."
        else             -> "The code could not be checked right now. Try again in a moment."
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Returns the HTTP status code and the body parsed as a JSON object, or null if it isn't one. */
    private fun request(url: String, method: String, body: String? = null): Pair<Int, JsonObject?> {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = method
                connectTimeout = 8000
                readTimeout = 12000
                setRequestProperty("User-Agent", "Selnovan/1.0")
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray()) }
                }
            }
            val code = conn.responseCode
            // Non-2xx replies are read from `errorStream`, so their error codes can still be
            // parsed; a null stream gives an empty string.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // Text that is not JSON, or is a JSON array or primitive, gives null instead of
            // throwing.
            val obj = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            code to obj
        } finally {
            conn.disconnect()
        }
    }

    /** Redeem an invite code on this device. Runs blocking network, call off the main thread. */
    fun register(
        base: String,
        code: String,
        installId: String,
        versionName: String,
        versionCode: Int,
        model: String,
        sdk: Int,
    ): RegisterResult {
        // `JsonPrimitive` renders strings quoted and escaped, while the two numbers are inserted
        // raw; the model is cut to 60 characters.
        val payload = "{" +
            "\"code\":${JsonPrimitive(code.trim())}," +
            "\"installId\":${JsonPrimitive(installId)}," +
            "\"version\":${JsonPrimitive(versionName)}," +
            "\"versionCode\":$versionCode," +
            "\"model\":${JsonPrimitive(model.take(60))}," +
            "\"sdk\":$sdk" +
            "}"
        val (status, body) = try {
            request("${base.trim().trimEnd('/')}/v1/register", "POST", payload)
        } catch (e: IOException) {
            throw IOException("Could not reach the Selnovan server. Check the internet connection.", e)
        }
        // Success means a 2xx status unless `ok` is literally false, so a missing `ok` or an
        // unparseable body counts as Ok; 200 with `{"ok":false,"error":"code_used_up"}` gives
        // Refused.
        if (status in 200..299 && (body?.get("ok") as? JsonPrimitive)?.booleanOrNull != false) {
            return RegisterResult.Ok
        }
        val err = (body?.get("error") as? JsonPrimitive)?.contentOrNull
        return RegisterResult.Refused(friendly(err))
    }

    /** Check whether this device is still allowed. Throws IOException on network or HTTP failure. */
    fun status(base: String, installId: String, versionCode: Int, model: String): RegistryStatus {
        val url = "${base.trim().trimEnd('/')}/v1/status" +
            "?id=${enc(installId)}&v=$versionCode&m=${enc(model.take(60))}"
        val (code, body) = request(url, "GET")
        // Unlike `register`, any non-2xx status or an unparseable body throws here.
        if (code !in 200..299 || body == null) throw IOException("HTTP $code")
        // A missing or non-boolean `allowed` is treated as allowed.
        val allowed = (body["allowed"] as? JsonPrimitive)?.booleanOrNull ?: true
        val message = (body["message"] as? JsonPrimitive)?.contentOrNull
        return RegistryStatus(allowed, message)
    }
}
