package com.selnovan.player.ui

import com.selnovan.engine.LocalBrowse
import com.selnovan.engine.LocalSource

/** Checks a source; returns a problem description, or null when it is usable. */
fun checkSource(src: LocalSource): String? = LocalBrowse.check(src)
