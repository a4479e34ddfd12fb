package com.selnovan.engine

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * A plain HTTP/1.1 exchange over a socket, for the methods HttpURLConnection refuses
 * (WebDAV's PROPFIND).
 */
object RawHttp {

    class Response(val status: Int, val headers: Map<String, String>, val body: ByteArray)

    fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray? = null): Response {
        val uri = URI(url)
        val https = uri.scheme.equals("https", ignoreCase = true)
        val port = if (uri.port > 0) uri.port else if (https) 443 else 80
        val path = (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
        val plain = Socket().apply { connect(InetSocketAddress(uri.host, port), 7000); soTimeout = 20000 }
        val socket = if (https) ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, uri.host, port, true) as SSLSocket)
            .apply { sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" } } else plain
        socket.use { s ->
            val head = StringBuilder("$method $path HTTP/1.1\r\nHost: ${uri.host}${if (uri.port > 0) ":$port" else ""}\r\n")
            headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
            head.append("Content-Length: ${body?.size ?: 0}\r\nConnection: close\r\n\r\n")
            s.getOutputStream().run { write(head.toString().toByteArray()); body?.let { write(it) }; flush() }
            val input = s.getInputStream().buffered()
            val status = line(input).split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("Not an HTTP answer.")
            val got = LinkedHashMap<String, String>()
            while (true) {
                val l = line(input)
                if (l.isEmpty()) break
                got[l.substringBefore(':').trim().lowercase()] = l.substringAfter(':').trim()
            }
            val out = ByteArrayOutputStream()
            when {
                got["transfer-encoding"].equals("chunked", ignoreCase = true) -> while (true) {
                    val size = line(input).substringBefore(';').trim().toInt(16)
                    if (size == 0) break
                    out.write(input.readNBytes(size)); line(input)
                }
                got["content-length"] != null -> out.write(input.readNBytes(got.getValue("content-length").toInt()))
                else -> input.copyTo(out)
            }
            return Response(status, got, out.toByteArray())
        }
    }

    private fun line(input: InputStream): String {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) b.write(c)
        }
        return b.toString(Charsets.ISO_8859_1)
    }
}
