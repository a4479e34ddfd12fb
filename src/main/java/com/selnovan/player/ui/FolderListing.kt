package com.selnovan.player.ui

import com.selnovan.engine.LocalBrowse
import com.selnovan.engine.LocalListing
import com.selnovan.engine.LocalSource
import kotlin.Pair

/** Lists the entries of [folder] in [src]. */
internal suspend fun loadFolder(src: LocalSource, folder: Pair<String, String>): LocalListing =
    LocalBrowse.browse(src, folder.first)
