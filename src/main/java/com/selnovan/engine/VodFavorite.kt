/*
 * Holds a serializable copy of a VodItem's fields, so that of and toItem convert between the two.
 */
package com.selnovan.engine

import kotlinx.serialization.Serializable

@Serializable
data class VodFavorite(
    val key: String, val title: String, val posterUrl: String? = null,
    val kind: String, val providerId: String, val id: String,
    val year: Int? = null, val ext: String = "", val rating: Double? = null,
) {
    /**
     * Any kind other than "series" becomes MOVIE, title fills two slots, and positions the
     * favorite does not store get null or false.
     */
    fun toItem() = VodItem(
        providerId, id,
        if (kind == "series") VodKind.SERIES else VodKind.MOVIE,
        title, title, year, null, posterUrl, rating, null, null, ext, false,
    )

    companion object {
        fun of(i: VodItem) = VodFavorite(
            i.key, i.title, i.posterUrl, i.kind.tag, i.providerId, i.id, i.year, i.ext, i.rating,
        )
    }
}
