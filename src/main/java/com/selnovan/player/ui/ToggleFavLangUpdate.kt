/*
 * Copies a Profile with vodFavLangs replaced by the profile's toggleIn result for lk.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Profile

internal class ToggleFavLangUpdate(private val lk: String) : (Profile) -> Profile {
    override fun invoke(it: Profile) =
        it.copy(vodFavLangs = it.toggleIn(it.vodFavLangs, lk))
}
