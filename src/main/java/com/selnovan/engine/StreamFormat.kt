package com.selnovan.engine

import kotlinx.serialization.Serializable

/** Formato de contenedor del stream, con su extensión de archivo. */
@Serializable
enum class StreamFormat(val ext: String) {
    /**
     * ext is the file extension without the leading dot.
     */
    HLS("m3u8"),
    TS("ts"),
}
