// Stand-in for the clouds of profile sync: Google's device sign-in (and the page where the user types the code) and
// Drive files; Dropbox's sign-in page, PKCE token exchange and file upload/download. Files are kept in memory.
package stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object StandInCloud {
    private fun token() = UUID.randomUUID().toString().replace("-", "")

    // ── Google: device sign-in and Drive ──
    private class Device(val deviceCode: String, val userCode: String, var state: String = "pending")
    private class DriveFile(val id: String, val name: String, val mimeType: String, val parents: List<String>, var bytes: ByteArray)
    private val devices = mutableListOf<Device>()
    private val googleRefresh = mutableSetOf<String>()
    private val googleAccess = mutableSetOf<String>()
    private val drive = mutableListOf<DriveFile>()

    /** www.google.com/device: the user types the code (form `user_code`; `action=deny` refuses). */
    @Synchronized
    fun googleDevice(r: Req) {
        if (r.path != "/device" || r.method != "POST") return r.send(404)
        val code = (r.form["user_code"] ?: r.q("user_code")).orEmpty().uppercase().filter { it.isLetterOrDigit() }
        val d = devices.find { it.userCode.replace("-", "") == code && it.state == "pending" } ?: return r.text("That code didn't work.", 404)
        d.state = if ((r.form["action"] ?: r.q("action")) == "deny") "denied" else "approved"
        r.text(if (d.state == "approved") "Success! The device can now use your Google Drive." else "Access denied.")
    }

    private fun issue(): Map<String, Any> {
        val t = "ya29." + token()
        // Access tokens stay valid while the JVM runs, whatever expires_in says; Google's expire
        // after about an hour.
        googleAccess += t
        return mapOf("access_token" to t, "expires_in" to 3599, "scope" to "https://www.googleapis.com/auth/drive.file", "token_type" to "Bearer")
    }

    @Synchronized
    fun google(r: Req) {
        fun err(e: String, d: String, code: Int) = r.json(mapOf("error" to e, "error_description" to d), code)
        when {
            r.host == "www.googleapis.com" -> drive(r)
            r.host != "oauth2.googleapis.com" -> r.send(404)
            r.path == "/device/code" -> {
                if (r.form["client_id"].isNullOrBlank()) return err("invalid_client", "The OAuth client was not found.", 401)
                val d = Device(token(), (1..8).map { "BCDFGHJKLMNPQRSTVWXZ".random() }.joinToString("").chunked(4).joinToString("-"))
                // Device codes never expire here and polling speed is not checked, whereas Google
                // ends a device code after expires_in and answers slow_down to clients that poll
                // too fast.
                devices += d
                r.json(mapOf("device_code" to d.deviceCode, "user_code" to d.userCode,
                    "verification_url" to "https://www.google.com/device", "expires_in" to 1800, "interval" to 5))
            }
            r.path != "/token" -> r.send(404)
            r.form["grant_type"] == "urn:ietf:params:oauth:grant-type:device_code" -> {
                val d = devices.find { it.deviceCode == r.form["device_code"] } ?: return err("invalid_grant", "Malformed auth code.", 400)
                when (d.state) {
                    "pending" -> err("authorization_pending", "Precondition Required", 428)
                    "denied" -> err("access_denied", "Forbidden", 403)
                    "used" -> err("invalid_grant", "Bad Request", 400)
                    else -> {
                        d.state = "used"
                        val rt = "1//" + token()
                        googleRefresh += rt
                        r.json(issue() + ("refresh_token" to rt))
                    }
                }
            }
            r.form["grant_type"] == "refresh_token" ->
                if (r.form["refresh_token"] in googleRefresh) r.json(issue()) else err("invalid_grant", "Token has been expired or revoked.", 400)
            else -> err("unsupported_grant_type", "Invalid grant_type: ${r.form["grant_type"]}", 400)
        }
    }

    private fun meta(f: DriveFile) = mapOf("id" to f.id, "name" to f.name, "mimeType" to f.mimeType)

    /** The Drive query language, as far as `name =`, `mimeType =`, `trashed =` and `'id' in parents` joined by `and`. */
    private fun query(q: String): ((DriveFile) -> Boolean)? {
        val tests = q.replace("\\'", "\u0001").split(Regex("""\s+and\s+(?=(?:[^']*'[^']*')*[^']*$)""")).map { c ->
            fun v(m: MatchResult) = m.groupValues[1].replace("\u0001", "'").replace("\\\\", "\\")
            Regex("""name\s*=\s*'(.*)'""").matchEntire(c.trim())?.let { m -> { f: DriveFile -> f.name == v(m) } }
                ?: Regex("""mimeType\s*=\s*'(.*)'""").matchEntire(c.trim())?.let { m -> { f: DriveFile -> f.mimeType == v(m) } }
                ?: Regex("""'(.*)'\s+in\s+parents""").matchEntire(c.trim())?.let { m -> { f: DriveFile -> v(m) in f.parents } }
                ?: Regex("""trashed\s*=\s*(true|false)""").matchEntire(c.trim())?.let { m -> { _: DriveFile -> m.groupValues[1] == "false" } }
                ?: return null
        }
        return { f -> q.isBlank() || tests.all { it(f) } }
    }

    private fun drive(r: Req) {
        fun err(code: Int, msg: String) = r.json(mapOf("error" to mapOf("code" to code, "message" to msg)), code)
        if (r.h("Authorization")?.removePrefix("Bearer ") !in googleAccess) return err(401, "Invalid Credentials")
        val method = r.h("X-HTTP-Method-Override") ?: r.method
        val upload = r.seg(0) == "upload"
        val s = if (upload) r.segs.drop(1) else r.segs
        if (s.take(3) != listOf("drive", "v3", "files")) return r.send(404)
        val file = s.getOrNull(3)?.let { id -> drive.find { it.id == id } ?: return err(404, "File not found: $id.") }
        fun create(meta: String, bytes: ByteArray) {
            val o = Json.parseToJsonElement(meta).jsonObject
            val f = DriveFile("1" + token().take(32), o["name"]?.jsonPrimitive?.content ?: "Untitled",
                o["mimeType"]?.jsonPrimitive?.content ?: "application/octet-stream",
                (o["parents"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: listOf("root"), bytes)
            drive += f
            r.json(meta(f))
        }
        when {
            method == "GET" && file == null -> query(r.q("q").orEmpty())?.let { t -> r.json(mapOf("files" to drive.filter(t).map(::meta))) }
                ?: err(400, "Invalid Value")
            method == "GET" -> if (r.q("alt") == "media") r.send(200, file!!.bytes, "application/octet-stream") else r.json(meta(file!!))
            method == "POST" && file == null && !upload -> create(String(r.body), ByteArray(0))
            // Only multipart uploads carry content; uploadType=media or resumable gets Bad
            // Request, though Drive accepts both.
            method == "POST" && file == null && r.q("uploadType") == "multipart" -> {
                val boundary = r.h("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: ""
                val parts = String(r.body, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }
                    .map { it.removePrefix("\r\n").substringAfter("\r\n\r\n").removeSuffix("\r\n") }
                if (boundary.isEmpty() || parts.size != 2) return err(400, "Malformed multipart body.")
                create(String(parts[0].toByteArray(Charsets.ISO_8859_1)), parts[1].toByteArray(Charsets.ISO_8859_1))
            }
            // Only content replacement is handled: a metadata-only PATCH or a DELETE gets Bad
            // Request, whereas Drive renames, moves and deletes files.
            method == "PATCH" && file != null && upload -> { file.bytes = r.body; r.json(meta(file)) }
            else -> err(400, "Bad Request")
        }
    }

    // ── Dropbox: the authorize page's "Allow", the token endpoint, files ──
    private class Grant(val code: String, val client: String, val challenge: String, var used: Boolean = false)
    private val grants = mutableListOf<Grant>()
    private val boxRefresh = mutableSetOf<String>()
    private val boxAccess = mutableSetOf<String>()
    private val box = mutableMapOf<String, Pair<String, ByteArray>>()

    /** www.dropbox.com/oauth2/authorize: POSTing the URL the app shows is the user pressing "Allow"; answers the code. */
    @Synchronized
    fun dropboxWeb(r: Req) {
        val client = r.q("client_id")
        val challenge = r.q("code_challenge")
        if (r.path != "/oauth2/authorize" || r.method != "POST") return r.send(404)
        if (client.isNullOrBlank() || challenge == null || r.q("response_type") != "code" || r.q("code_challenge_method") != "S256")
            return r.text("Invalid authorization request.", 400)
        r.text(Grant(token() + token().take(11), client, challenge).also { grants += it }.code)
    }

    private fun boxMeta(path: String, b: ByteArray) = mapOf(".tag" to "file", "name" to path.substringAfterLast('/'),
        "path_lower" to path.lowercase(), "path_display" to path, "id" to "id:" + path.lowercase().hashCode(), "size" to b.size)

    @Synchronized
    fun dropbox(r: Req) {
        fun bad(d: String) = r.json(mapOf("error" to "invalid_grant", "error_description" to d), 400)
        if (r.host == "api.dropboxapi.com") {
            val f = r.form
            fun issue(): Map<String, Any> = token().let { boxAccess += it; mapOf("access_token" to it, "token_type" to "bearer", "expires_in" to 14400) }
            return when {
                r.path != "/oauth2/token" -> r.send(404)
                f["grant_type"] == "authorization_code" -> {
                    val g = grants.find { it.code == f["code"] && !it.used } ?: return bad("code doesn't exist or has expired")
                    val s256 = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(MessageDigest.getInstance("SHA-256").digest(f["code_verifier"].orEmpty().toByteArray()))
                    if (g.client != f["client_id"] || s256 != g.challenge) return bad("invalid code verifier")
                    g.used = true
                    val rt = token()
                    boxRefresh += rt
                    // A refresh token comes with every code exchange; Dropbox gives one only when
                    // the authorize request asked for token_access_type=offline.
                    r.json(issue() + mapOf("refresh_token" to rt, "uid" to "1001", "account_id" to "dbid:AAC-standin-account"))
                }
                f["grant_type"] == "refresh_token" -> if (f["refresh_token"] in boxRefresh) r.json(issue()) else bad("refresh token is invalid or revoked")
                else -> r.json(mapOf("error" to "unsupported_grant_type"), 400)
            }
        }
        if (r.host != "content.dropboxapi.com") return r.send(404)
        if (r.h("Authorization")?.removePrefix("Bearer ") !in boxAccess)
            return r.json(mapOf("error_summary" to "invalid_access_token/", "error" to mapOf(".tag" to "invalid_access_token")), 401)
        // Only path is read from Dropbox-API-Arg, so every upload replaces any file already there;
        // under Dropbox's default mode add, a different existing file is a conflict instead.
        val path = runCatching { Json.parseToJsonElement(r.h("Dropbox-API-Arg")!!).jsonObject["path"]!!.jsonPrimitive.content }.getOrNull()
            ?: return r.text("Error in call to API function \"files/${r.path.substringAfterLast('/')}\": could not decode input as JSON", 400)
        when (r.path) {
            "/2/files/upload" -> { box[path.lowercase()] = path to r.body; r.json(boxMeta(path, r.body)) }
            "/2/files/download" -> {
                val (shown, bytes) = box[path.lowercase()] ?: return r.json(mapOf("error_summary" to "path/not_found/.",
                    "error" to mapOf(".tag" to "path", "path" to mapOf(".tag" to "not_found"))), 409)
                r.ex.responseHeaders.add("Dropbox-API-Result", StandInNet.js(boxMeta(shown, bytes)).toString())
                r.send(200, bytes, "application/octet-stream")
            }
            else -> r.send(404)
        }
    }
}
