/*
 * Copies a Profile with vodFavCats replaced by the result of the profile's toggleIn on
 * category.key.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Profile
import com.selnovan.engine.VodCategory

internal class ToggleFavCatUpdate(private val category: VodCategory) : (Profile) -> Profile {
    override fun invoke(it: Profile) =
        it.copy(vodFavCats = it.toggleIn(it.vodFavCats, category.key))
}
