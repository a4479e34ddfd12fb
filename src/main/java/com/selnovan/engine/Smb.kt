package com.selnovan.engine

import java.io.IOException
import java.net.UnknownHostException
import java.util.Properties
import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbAuthException
import jcifs.smb.SmbException
import jcifs.smb.SmbFile

/**
 * SMB browsing and random-access reads via the **jcifs-ng** library.
 * Only private (LAN) hosts are opened. Credentials are passed through the
 * context and never put into a URL.
 *
 * An empty username logs in as GUEST with an empty password; any other
 * username is authenticated, with an empty domain sent as none.
 */
object Smb {

    private fun context(src: LocalSource): CIFSContext {
        SmbCrypto.INSTANCE.ensure()
        val props = Properties().apply {
            put("jcifs.smb.client.minVersion", "SMB202")
            put("jcifs.smb.client.maxVersion", "SMB311")
            put("jcifs.smb.client.responseTimeout", "20000")
            put("jcifs.smb.client.connTimeout", "8000")
            put("jcifs.smb.client.soTimeout", "30000")
            // resolve the host's own name
            put("jcifs.resolveOrder", "DNS")
            // A guest has no key to sign with; listing a server's shares goes over IPC$.
            if (src.username.isEmpty()) put("jcifs.smb.client.ipcSigningEnforced", "false")
        }
        val cfg = PropertyConfiguration(props)
        val base = BaseContext(cfg)
        // Anonymous = user typed no username at all. Any username is authenticated.
        return if (src.username.isEmpty()) {
            // No username: the plain GUEST account with an empty password.
            base.withCredentials(NtlmPasswordAuthenticator(null, "GUEST", "", NtlmPasswordAuthenticator.AuthenticationType.GUEST))
        } else {
            val domain = src.domain.ifEmpty { null }
            base.withCredentials(NtlmPasswordAuthenticator(domain, src.username, src.password))
        }
    }

    /** URL-safe a single path segment (files/folders with spaces & punctuation). */
    private fun enc(segment: String): String =
        segment.replace("%", "%25").replace("#", "%23").replace("?", "%3F")

    private fun hostPart(src: LocalSource) =
        src.host + if (src.port > 0) ":${src.port}" else ""

    /** smb://host[:port]/share/path (path segments encoded; dirs keep a trailing /). */
    fun urlFor(src: LocalSource, path: String): String {
        val segs = path.trim('/').split('/').filter { it.isNotEmpty() }
        val tail = if (segs.isEmpty()) "" else (if (path.endsWith("/")) "/" else "")
        val tree = segs.joinToString("/") { enc(it) }
        return "smb://${hostPart(src)}/$tree$tail"
    }

    /** The share root for a given source — "/" if the user gave only the host. */
    fun rootId(src: LocalSource): String =
        if (src.share.isBlank()) "/" else "/${src.share.trim('/')}/"

    /** List the immediate children of folder `id` ("0" = share root) over jcifs-ng. */
    fun browse(src: LocalSource, folderId: String): LocalListing {
        // SECURITY: never open a tree to a non-private address.
        HomeNetwork.requirePrivateHost(src.host)
        val path = if (folderId == "0") rootId(src) else folderId
        val ctx = context(src)
        val url = urlFor(src, path)
        val dir = SmbFile(url, ctx)
        return try {
            val items = ArrayList<LocalEntry>()
            for (c in dir.listFiles()) {
                val name = c.name.trimEnd('/')
                // skip hidden, administrative ($) and NAS system (#, @) entries
                if (name.isEmpty() || name.startsWith(".") || name.endsWith("$") || name.startsWith("#") || name.startsWith("@")) continue
                if (c.isDirectory)
                    items += LocalEntry("${path.trimEnd('/')}/$name/", name, isFolder = true)
                else
                    items += LocalEntry(
                        id = "${path.trimEnd('/')}/$name",
                        title = name, isFolder = false,
                        url = urlFor(src, path.trimEnd('/') + "/" + name),
                        sizeBytes = runCatching { c.length() }.getOrNull(),
                        media = MediaKinds.of(name),
                    )
            }
            LocalListing(items.sortedWith(compareBy<LocalEntry> { !it.isFolder }.thenBy { it.title.lowercase() }), items.size)
        } catch (e: SmbAuthException) {
            // Inside a subfolder the login was accepted but lacks access to that folder;
            // at the share root the credentials themselves were refused.
            val msg = if (path.trim('/').isNotEmpty() && path != rootId(src))
                "Your login is not allowed to open this folder."
            else
                "The PC / NAS refused the username or password."
            throw IOException(msg)
        } catch (e: SmbException) {
            throw IOException(friendly(e))
        } catch (e: UnknownHostException) {
            throw IOException("Could not find \"${src.host}\" on your network. Check the name or use its IP address.")
        } finally {
            runCatching { ctx.close() }
        }
    }

    private fun friendly(e: Exception): String {
        val m = e.message ?: ""
        return when {
            m.contains("Connection refused", ignoreCase = true) ||
            m.contains("timed out", ignoreCase = true) ||
            m.contains("Unable to connect", ignoreCase = true) ->
                "Could not connect. Check the address, that the PC / NAS is on and that file sharing (SMB) is switched on."
            m.contains("share", ignoreCase = true) && m.contains("not", ignoreCase = true) ->
                "That share does not exist on this PC / NAS."
            m.contains("denied", ignoreCase = true) || m.contains("logon", ignoreCase = true) ->
                "The PC / NAS refused the username or password."
            else -> "Could not open it: ${m.take(120)}"
        }
    }

    // ---- random-access reads (open, then read(position, buffer, offset, length)) -----

    interface RemoteFile {
        val length: Long
        fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int
        fun close()
    }

    /** Open a file for random-access reads, reusing the source's credentials. */
    fun open(url: String): RemoteFile {
        // Recover host:port + credentials from the previously-stored LocalSource when we can find it.
        val hostPort = url.removePrefix("smb://").substringBefore('/').let {
            it.substringBefore(':') to it.substringAfter(':', "").toIntOrNull()
        }
        val src = NetAuth.smbFor(hostPort.first, hostPort.second ?: -1)
            ?: LocalSource(id = "smb-guest", kind = LocalKind.SMB, name = hostPort.first, host = hostPort.first,
                port = (hostPort.second ?: -1).coerceAtLeast(0))
        // SECURITY: never open a tree to a non-private address.
        HomeNetwork.requirePrivateHost(src.host)
        val ctx = context(src)
        val f = SmbFile(url, ctx)
        val len = f.length()
        val raf = f.openRandomAccess("r")

        return object : RemoteFile {
            override val length = len
            private var pos = -1L
            @Synchronized override fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
                if (position != pos) { raf.seek(position); pos = position }
                val n = raf.read(buffer, offset, length)
                if (n > 0) pos += n
                return n
            }
            override fun close() { runCatching { raf.close() }; runCatching { ctx.close() } }
        }
    }
}
