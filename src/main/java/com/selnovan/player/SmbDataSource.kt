package com.selnovan.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import com.selnovan.engine.Smb
import java.io.IOException

/** Media3 DataSource for a file on an SMB share ("smb://host/share/path" in the user's playlist).
 *  Reads the requested byte range from an [Smb.RemoteFile], which is opened when the source is opened. */
@UnstableApi
class SmbDataSource : BaseDataSource(/* isNetwork = */ false) {
    private var file: Smb.RemoteFile? = null
    private var uri: Uri? = null
    private var position = 0L
    private var remaining = 0L   // bytes of the requested range still to deliver

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        val f = try {
            Smb.open(dataSpec.uri.toString())
        } catch (e: Exception) {
            // Any failure becomes an IOException, which Media3 expects from open. The class name
            // stands in when there is no message.
            throw IOException("Could not open the file on the PC / NAS: ${e.message ?: e.javaClass.simpleName}", e)
        }
        file = f
        position = dataSpec.position
        // With no length given, the rest of the file is used: a 1000-byte file read from 400 gives
        // 600. A position past the end gives 0, never a negative count.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else (f.length - position).coerceAtLeast(0)
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining <= 0) return C.RESULT_END_OF_INPUT
        val f = checkNotNull(file)
        // Capped at [remaining] so a read never goes past the range. The toInt cannot overflow
        // because the value is at most [length].
        val n = f.read(position, buffer, offset, minOf(length.toLong(), remaining).toInt())
        // A zero or negative count from the file ends the input early.
        if (n <= 0) return C.RESULT_END_OF_INPUT
        position += n
        remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri() = uri

    override fun close() {
        file?.close()
        file = null
        // [uri] is non-null only after an open since the last close, so a second close sends no
        // extra end notice.
        if (uri != null) transferEnded()
        uri = null
    }
}
