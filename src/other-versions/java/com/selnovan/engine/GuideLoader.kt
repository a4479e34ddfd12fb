/*
 * Downloads a guide over HTTP into a temporary file, then parses it, keeping only programs for the
 * wanted channels inside a time window, and passes them, grouped by lowercase channel id, to
 * GuideStore. The download and the parsing are separate phases: the connection is closed once the
 * body is copied, and the temporary file is deleted after parsing, whether or not it succeeds.
 */
package com.selnovan.engine

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

object GuideLoader {

    /** Downloads the guide at [url] for the channels in [tvgIds] and writes it into [into]. */
    fun refresh(
        url: String,
        into: File,
        tvgIds: Set<String>,
        nowMillis: Long = System.currentTimeMillis(),
        userAgent: String = "Selnovan/0.1 (Android TV)",
        progress: () -> Unit = {},
        status: (String) -> Unit = {},
    ): Int {
        // Ids are compared in lowercase
        val wanted = tvgIds.map { it.lowercase() }.toHashSet()
        // An empty id set returns 0 before any network access, so nothing is downloaded or
        // written.
        if (wanted.isEmpty()) return 0
        val tmp = File(into.parentFile, "guide-download.tmp")
        into.parentFile?.mkdirs()
        status("Downloading the guide")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = 20_000
                readTimeout = 60_000
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Accept-Encoding", "gzip")
            }
            // Any status outside 2xx throws IOException before the body is copied.
            if (connection.responseCode !in 200..299) {
                throw IOException("The provider answered HTTP ${connection.responseCode} for the guide.")
            }
            connection.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it, 64 * 1024) } }
        } finally {
            connection.disconnect()
        }
        try {
            status("Reading the guide")
            // Programs from three hours ago until a day ahead
            val from = nowMillis / 1000 - 3 * 3_600
            val until = nowMillis / 1000 + 24 * 3_600
            val byChannel = HashMap<String, MutableList<GuideProgram>>()
            // The first two bytes are read little-endian; a file shorter than two bytes yields 0
            // and is read as plain text.
            val magic = tmp.inputStream().use { input ->
                val bytes = ByteArray(2)
                if (input.read(bytes) == 2) {
                    (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)
                } else 0
            }
            // 0x8B1F is the gzip signature 1F 8B read this way, so the body is decompressed only
            // when its bytes are gzip, whatever the response headers say.
            val added = (if (magic == 0x8B1F) {
                GZIPInputStream(tmp.inputStream().buffered(64 * 1024), 64 * 1024)
            } else {
                tmp.inputStream().buffered(64 * 1024)
            }).use { input ->
                XmltvReader.read(input, { it.lowercase() in wanted }, from, until, progress = progress) { id, program ->
                    byChannel.getOrPut(id.lowercase()) { ArrayList() }.add(program)
                }
            }
            status("Saving the guide")
            GuideStore.write(into, byChannel, nowMillis)
            // The count is whatever the reader returns, not the number of channels.
            return added
        } finally {
            tmp.delete()
        }
    }
}
