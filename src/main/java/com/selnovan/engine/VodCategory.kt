/*
 * Holds one movie or series category of a provider, with a key combining provider, kind and id.
 */
package com.selnovan.engine

/** A VOD (movies/series) category. */
data class VodCategory(
    val providerId: String,
    val id: String,
    val kind: VodKind,
    val rawName: String,
    val name: String,
    val lang: String?,
    val type: ContentType,
) {
    /**
     * For example, provider "p1" and id "7" give "p1:<tag>-cat:7", so equal ids from different
     * providers or kinds differ.
     */
    val key: String get() = "$providerId:${kind.tag}-cat:$id"
}
