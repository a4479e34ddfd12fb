package com.selnovan.engine

/** Named blob storage: bytes read and written by name. */
interface CloudStore {
    /**
     * Null is a possible result, so callers must handle absent bytes.
     */
    fun read(name: String): ByteArray?
    fun write(name: String, bytes: ByteArray)
}
