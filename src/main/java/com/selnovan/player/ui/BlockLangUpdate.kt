/*
 * Copies a Profile with the language key lk appended to vodBlockedLangs.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Profile

internal class BlockLangUpdate(private val lk: String) : (Profile) -> Profile {
    override fun invoke(it: Profile) =
        it.copy(vodBlockedLangs = it.vodBlockedLangs + lk)
}
