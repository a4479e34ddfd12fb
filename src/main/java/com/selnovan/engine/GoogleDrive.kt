/*
 * Stores and fetches named byte blobs as files inside one Drive folder, signing in through the
 * OAuth device flow. Callers run startLogin once, then call pollLogin repeatedly, waiting at least
 * intervalSec between calls, until it returns Done; that result sets refreshToken, which token()
 * later trades for short-lived access tokens. Every Drive request goes through send, which
 * attaches the current access token and retries once after a 401. The folder id, the file ids and
 * the access token are all cached in memory, so only the first lookup of each costs a query.
 */
package com.selnovan.engine

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Google Drive [CloudStore] over the public REST API. The "Selnovan Sync" folder
 * is created in the user's own Drive on first use.
 *
 * OAuth is the device flow: the engine asks Google for a device code, the UI
 * shows that code and the verification URL, and polling then collects the
 * refresh token once the user has approved.
 */
class GoogleDrive(
    private val clientId: String,
    private val clientSecret: String,
    var refreshToken: String? = null,
    private val oauthBase: String = "https://oauth2.googleapis.com",
    private val apiBase: String = "https://www.googleapis.com",
    private val now: () -> Long = { System.currentTimeMillis() },
) : CloudStore {

    // Cached bearer token; it is cleared after a 401 so that the next token() call fetches a fresh
    // one.
    private var accessToken: String? = null
    // Epoch milliseconds taken from now(), set one minute before the real expiry so that a token
    // is not used at the very edge of its lifetime.
    private var accessUntil = 0L
    private var folderId: String? = null
    // Maps each file name to its Drive id; only successful lookups are stored, so a missing name
    // is queried again on every call.
    private val ids = HashMap<String, String>()

    /** First step of the device flow: the code the user types, and when it stops working. */
    fun startLogin(): DeviceLogin {
        // allowErrors is false here, but postForm still returns any body that contains an "error"
        // key, so the device_code check below catches those answers.
        val obj = postForm("$oauthBase/device/code", mapOf(
            "client_id" to clientId, "scope" to SCOPE,
        ), allowErrors = false).jsonObject
        val device = str(obj, "device_code")
            ?: throw CloudAuthException(str(obj, "error_description") ?: "Google did not start the sign-in.")
        // Missing fields get defaults; for example, without expires_in the code stays valid for
        // 1800 s, so expiresAtMs = now() + 1,800,000.
        return DeviceLogin(
            userCode = str(obj, "user_code").orEmpty(),
            verificationUrl = str(obj, "verification_url") ?: "https://www.google.com/device",
            deviceCode = device,
            intervalSec = str(obj, "interval")?.toIntOrNull() ?: 5,
            expiresAtMs = now() + (str(obj, "expires_in")?.toLongOrNull() ?: 1800L) * 1000,
        )
    }

    /** One poll of the device flow: pending, approved (with the refresh token), or failed. */
    fun pollLogin(login: DeviceLogin): LoginPoll {
        // The local expiry check avoids a network call once the code can no longer be approved.
        if (now() > login.expiresAtMs) return LoginPoll.Expired
        // The token endpoint answers "still waiting" with an error body, so allowErrors must be
        // true here or those answers would throw.
        val obj = postForm("$oauthBase/token", mapOf(
            "client_id" to clientId, "client_secret" to clientSecret,
            "device_code" to login.deviceCode,
            "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
        ), allowErrors = true).jsonObject
        // A refresh token in the answer is the only sign of approval; any error value is examined
        // only when it is missing.
        val refresh = str(obj, "refresh_token")
        if (refresh != null) {
            refreshToken = refresh
            accessToken = str(obj, "access_token")
            // With expires_in 3600, accessUntil = now() + 3,600,000 - 60,000, which is 59 minutes
            // ahead.
            accessUntil = now() + (str(obj, "expires_in")?.toLongOrNull() ?: 3000L) * 1000 - 60_000
            return LoginPoll.Done(refresh)
        }
        // Pending and SlowDown mean the caller should keep polling, and SlowDown asks for a longer
        // wait. Denied and Expired end the flow. Any other error code becomes a
        // CloudAuthException.
        return when (str(obj, "error")) {
            "authorization_pending" -> LoginPoll.Pending
            "slow_down" -> LoginPoll.SlowDown
            "access_denied" -> LoginPoll.Denied
            "expired_token" -> LoginPoll.Expired
            else -> throw CloudAuthException(str(obj, "error_description") ?: "Google refused the sign-in.")
        }
    }

    private fun token(): String {
        val cached = accessToken
        // The cached token is reused only while now() is still before accessUntil.
        if (cached != null && now() < accessUntil) return cached
        val refresh = this.refreshToken
            ?: throw CloudAuthException("Not signed in to Google Drive.")
        val json = postForm("$oauthBase/token", mapOf(
            "client_id" to clientId, "client_secret" to clientSecret,
            "refresh_token" to refresh, "grant_type" to "refresh_token",
        ), allowErrors = true).jsonObject
        // A refresh answer without an access token, such as one for a revoked grant, is reported
        // as an expired sign-in.
        val fresh = str(json, "access_token")
            ?: throw CloudAuthException("The Google sign-in has expired. Sign in again.")
        accessToken = fresh
        accessUntil = now() + (str(json, "expires_in")?.toLongOrNull() ?: 3000L) * 1000 - 60_000
        return fresh
    }

    // Finds the first untrashed folder named FOLDER by name and folder MIME type, and creates it
    // only when none exists.
    private fun folder(): String {
        folderId?.let { return it }
        val q = "name = '$FOLDER' and mimeType = 'application/vnd.google-apps.folder' and trashed = false"
        val list = getJson("$apiBase/drive/v3/files?q=${enc(q)}&fields=files(id)&spaces=drive")
        val existing = (list.jsonObject["files"] as? JsonArray)
            ?.firstOrNull()?.let { (it as? JsonObject)?.let { o -> str(o, "id") } }
        // If the create call returns 404, send gives null and parse gives an empty object, so no
        // id is found and this throws.
        val createdId = existing ?: str(
            parse(send("POST", "$apiBase/drive/v3/files?fields=id", 
                """{"name":"$FOLDER","mimeType":"application/vnd.google-apps.folder"}""".toByteArray(),
                "application/json")).jsonObject,
            "id") ?: throw IOException("Could not create the sync folder in Google Drive.")
        folderId = createdId
        return createdId
    }

    private fun fileId(name: String): String? {
        ids[name]?.let { return it }
        // Single quotes in the name are backslash-escaped because the Drive query wraps names in
        // single quotes. Calling folder() here can create the folder as a side effect.
        val q = "name = '${name.replace("'", "\\'")}' and '${folder()}' in parents and trashed = false"
        val list = getJson("$apiBase/drive/v3/files?q=${enc(q)}&fields=files(id)&spaces=drive")
        // When several files share the name, the first match wins.
        val id = (list.jsonObject["files"] as? JsonArray)
            ?.firstOrNull()?.let { (it as? JsonObject)?.let { o -> str(o, "id") } }
        if (id != null) ids[name] = id
        return id
    }

    override fun read(name: String): ByteArray? {
        val id = fileId(name) ?: return null
        // send returns null on a 404, so an id that is cached but stale also reads as a missing
        // file.
        return send("GET", "$apiBase/drive/v3/files/$id?alt=media", null, null)
    }

    override fun write(name: String, bytes: ByteArray) {
        val existing = fileId(name)
        if (existing != null) {
            // HTTP 404 makes send return null, which is how a deleted file is detected.
            if (send("PATCH", "$apiBase/upload/drive/v3/files/$existing?uploadType=media", bytes, "application/octet-stream") != null) return
            // The file is gone from Drive, so the cached id is dropped and the file is created anew.
            ids.remove(name)
        }
        // The upload body has two parts: JSON metadata naming the file and its parent folder, then
        // the raw bytes, closed by the boundary with a trailing "--".
        val boundary = "selnovan-" + System.nanoTime()
        val meta = """{"name":"${name.replace("\"", "")}","parents":["${folder()}"]}"""
        val multipart = ByteArrayOutputStream().apply {
            write("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$meta\r\n".toByteArray())
            write("--$boundary\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
            write(bytes)
            write("\r\n--$boundary--".toByteArray())
        }.toByteArray()
        val created = send("POST", "$apiBase/upload/drive/v3/files?uploadType=multipart&fields=id",
            multipart, "multipart/related; boundary=$boundary")
        // If the answer carries no id, nothing is cached and the next fileId call queries Drive
        // again.
        str(parse(created).jsonObject, "id")?.let { ids[name] = it }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // Numeric JSON values such as interval come back as their text too, which is why callers parse
    // them with toIntOrNull or toLongOrNull.
    private fun str(json: JsonObject, key: String): String? =
        (json[key] as? JsonPrimitive)?.content

    // A null or blank body is treated as an empty object, so callers see missing keys instead of a
    // parse failure.
    private fun parse(bytes: ByteArray?): JsonElement {
        val text = bytes?.toString(Charsets.UTF_8).orEmpty()
        return Json.parseToJsonElement(if (text.isBlank()) "{}" else text)
    }

    private fun getJson(url: String): JsonElement = parse(send("GET", url, null, null))

    private fun send(method: String, url: String, body: ByteArray?, contentType: String?): ByteArray? {
        for (retry in 0..1) {
            val conn = URI.create(url).toURL().openConnection() as HttpURLConnection
            try {
                when (method) {
                    "PATCH" -> {
                        // HttpURLConnection does not accept PATCH as a request method, so the
                        // request is sent as POST with an override header.
                        conn.requestMethod = "POST"
                        conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
                    }
                    else -> conn.requestMethod = method
                }
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                // token() is called on every attempt, so the retry after a 401 picks up a freshly
                // refreshed token.
                conn.setRequestProperty("Authorization", "Bearer ${token()}")
                if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body) }
                }
                val status = conn.responseCode
                // Only the first 401 triggers a retry; a second one falls through to the
                // IOException below.
                if (status == 401 && retry == 0) { accessToken = null; continue }
                if (status !in 200..299) {
                    if (status == 404) return null
                    throw IOException("Google Drive answered HTTP $status.")
                }
                return conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }
        throw CloudAuthException("The Google sign-in has expired. Sign in again.")
    }

    private fun postForm(url: String, fields: Map<String, String>, allowErrors: Boolean = false): JsonElement {
        val conn = URI.create(url).toURL().openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { out ->
                out.write(fields.entries.joinToString("&") {
                    "${enc(it.key)}=${enc(it.value)}"
                }.toByteArray())
            }
            val status = conn.responseCode
            // The errorStream is read on failure because the OAuth error JSON arrives there.
            val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes() }?.toString(Charsets.UTF_8).orEmpty()
            // The device flow answers "still waiting" as a JSON error on a 400, not by failing
            val acceptErrorBody = allowErrors || text.contains("\"error\"")
            if (status !in 200..299 && !acceptErrorBody) {
                throw IOException("Google answered HTTP $status.")
            }
            return Json.parseToJsonElement(if (text.isBlank()) "{}" else text)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /**
         * The drive.file scope limits access to files this client creates or opens, not the user's
         * whole Drive.
         */
        const val SCOPE = "https://www.googleapis.com/auth/drive.file"
        const val FOLDER = "Selnovan Sync"
    }
}
