package com.selnovan.engine

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException

/**
 * Bytes of a local-source file, read whole into memory, for the picture viewer.
 * Anything larger than [MAX_BYTES] is refused.
 */
object LocalFiles {

    /**
     * 40 shl 20 is 40 × 1,048,576 = 41,943,040 bytes.
     */
    const val MAX_BYTES = 40L shl 20

    @Throws(IOException::class, URISyntaxException::class)
    fun read(url: String): ByteArray {
        if (url.startsWith("smb://", ignoreCase = true)) {
            val file = Smb.open(url)
            try {
                if (file.length > MAX_BYTES) {
                    // Divides by a million, so a 50 MiB file (52,428,800 bytes) shows as 52 MB.
                    throw IOException("This picture is too big to show (${file.length / 1_000_000} MB).")
                }
                // The length is at most MAX_BYTES here, so toInt cannot overflow.
                val out = ByteArrayOutputStream(file.length.toInt().coerceAtLeast(1024))
                val buf = ByteArray(64 * 1024)
                var off = 0L
                while (off < file.length) {
                    val n = file.read(off, buf, 0, buf.size)
                    // A zero or negative read ends the loop, so a file that stops short of its
                    // stated length cannot spin forever.
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    off += n
                }
                return out.toByteArray()
            } finally {
                file.close()
            }
        }
        // Only hosts on the home network are fetched.
        val host = url.substringAfter("://").substringBefore('/').substringBefore(':')
        HomeNetwork.requirePrivateHost(host)
        // The URI constructor rejects raw spaces, and only spaces are escaped here.
        val conn = URI(url.replace(" ", "%20")).toURL().openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 30_000
            NetAuth.basicFor(url)?.let { conn.setRequestProperty("Authorization", it) }
            NetAuth.jellyfinTokenFor(url)?.let { conn.setRequestProperty("X-Emby-Token", it) }
            NetAuth.plexTokenFor(url)?.let { conn.setRequestProperty("X-Plex-Token", it) }
            if (conn.responseCode !in 200..299) throw IOException("The device answered HTTP ${conn.responseCode}.")
            // contentLengthLong is -1 when the server sends no length, so this check passes and
            // the loop below enforces the cap instead.
            if (conn.contentLengthLong > MAX_BYTES) throw IOException("This picture is too big to show.")
            return conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // This is checked after each chunk, so at most MAX_BYTES plus one 64 KiB
                    // buffer is held.
                    if (out.size().toLong() > MAX_BYTES) throw IOException("This picture is too big to show.")
                }
                out.toByteArray()
            }
        } finally {
            conn.disconnect()
        }
    }
}
