/*
 * Holds one movie or series entry; key joins provider, kind tag and id.
 */
package com.selnovan.engine

data class VodItem(
    val providerId: String,
    val id: String,
    val kind: VodKind,
    val rawName: String,
    val title: String,
    val year: Int?,
    val lang: String?,
    val posterUrl: String?,
    val rating: Double?,
    val addedSec: Long?,
    val categoryId: String?,
    val ext: String,
    val isAdult: Boolean,
    val plot: String? = null,
    val genre: String? = null,
) {
    /**
     * For example, provider p1, MOVIE and id 42 give p1:movie:42.
     */
    val key: String get() = "${providerId}:${kind.tag}:$id"
}
