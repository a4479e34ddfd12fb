package com.selnovan.engine

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Dropbox store: files are read and written through `/2/files/{download,upload}`.
 *
 * Sign-in is **OAuth 2 with PKCE**. No app secret is used, so the **app key** is
 * the only thing that identifies Selnovan to Dropbox. Once a person has signed in,
 * requests run from a long-lived refresh token; the short-lived access token is
 * cached in memory until shortly before it expires.
 */
@OptIn(ExperimentalEncodingApi::class)
class Dropbox(
    private val appKey: String,
    refreshToken: String? = null,
    private val authBase: String = "https://www.dropbox.com",
    private val apiBase: String = "https://api.dropboxapi.com",
    private val contentBase: String = "https://content.dropboxapi.com",
    private val now: () -> Long = { System.currentTimeMillis() },
) : CloudStore {

    /** The long-lived token to persist. Read it after a successful sign-in. */
    var refreshToken: String? = refreshToken
    private var accessToken: String? = null
    private var accessUntil: Long = 0

    // --- browser sign-in, PKCE -------------------------------------------

    /**
     * A fresh PKCE verifier. Kept by the caller and handed back to [authorizeUrl]
     * and [exchangeCode] — PKCE is what lets an app with no secret sign in safely.
     */
    fun newVerifier(): String {
        val bytes = ByteArray(48).also { SecureRandom().nextBytes(it) }
        return Base64.UrlSafe.encode(bytes).trimEnd('=')
    }

    /** The URL the person opens, in their browser, to sign in and approve Selnovan. */
    fun authorizeUrl(verifier: String): String {
        val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            .let { Base64.UrlSafe.encode(it).trimEnd('=') }
        return "$authBase/oauth2/authorize?client_id=$appKey&response_type=code" +
            "&code_challenge=$challenge&code_challenge_method=S256&token_access_type=offline"
    }

    /**
     * Exchanges the code Dropbox shows the person for the long-lived refresh token,
     * and remembers it. Call once, straight after sign-in.
     */
    fun exchangeCode(code: String, verifier: String): String {
        val r = form(
            "$apiBase/oauth2/token",
            mapOf(
                "code" to code.trim(),
                "grant_type" to "authorization_code",
                "code_verifier" to verifier,
                "client_id" to appKey,
            ),
        )
        val token = str(r, "refresh_token")
            ?: throw CloudAuthException(str(r, "error_description") ?: "That code was not accepted. Check it and try again.")
        refreshToken = token
        accessToken = str(r, "access_token")
        accessUntil = now() + (str(r, "expires_in")?.toLongOrNull() ?: 14000L) * 1000L - 60_000L
        return token
    }

    private fun token(): String {
        accessToken?.let { if (now() < accessUntil) return it }
        val refresh = refreshToken ?: throw CloudAuthException("Not signed in to Dropbox.")
        val r = form(
            "$apiBase/oauth2/token",
            mapOf(
                "grant_type" to "refresh_token",
                "refresh_token" to refresh,
                "client_id" to appKey,
            ),
        )
        val fresh = str(r, "access_token")
            ?: throw CloudAuthException("The Dropbox sign-in has expired. Sign in again.")
        accessToken = fresh
        accessUntil = now() + (str(r, "expires_in")?.toLongOrNull() ?: 14000L) * 1000L - 60_000L
        return fresh
    }

    // --- CloudStore -------------------------------------------------------

    override fun read(name: String): ByteArray? {
        val arg = """{"path":"/${jsonText(name)}"}"""
        val c = open("$contentBase/2/files/download", arg, body = null)
        try {
            val code = c.responseCode
            if (code == 409) return null  // path error, e.g. the file does not exist
            if (code !in 200..299) throw IOException("Dropbox answered HTTP $code.")
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    override fun write(name: String, bytes: ByteArray) {
        val arg = """{"path":"/${jsonText(name)}","mode":"overwrite","mute":true}"""
        val c = open("$contentBase/2/files/upload", arg, body = bytes)
        try {
            val code = c.responseCode
            if (code !in 200..299) throw IOException("Dropbox answered HTTP $code.")
            c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    private fun open(url: String, arg: String, body: ByteArray?): HttpURLConnection =
        (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer ${token()}")
            setRequestProperty("Dropbox-API-Arg", arg)
            setRequestProperty("Content-Type", "application/octet-stream")
            doOutput = true
            outputStream.use { out -> if (body != null) out.write(body) }
        }

    // Escapes a value for a JSON string in the Dropbox-API-Arg header;
    // anything outside printable ASCII goes as a \\u escape.
    private fun jsonText(value: String): String = buildString {
        for (c in value) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' || c > '~' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }

    private fun str(j: JsonObject, key: String): String? = (j[key] as? JsonPrimitive)?.content

    private fun form(url: String, fields: Map<String, String>): JsonObject {
        val c = URI.create(url).toURL().openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { out ->
                out.write(
                    fields.entries.joinToString("&") { (k, v) ->
                        URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
                    }.toByteArray(),
                )
            }
            val text = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()
            return Json.parseToJsonElement(text.ifBlank { "{}" }).jsonObject
        } finally {
            c.disconnect()
        }
    }
}
