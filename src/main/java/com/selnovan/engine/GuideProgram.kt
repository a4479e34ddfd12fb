package com.selnovan.engine

data class GuideProgram(
    val title: String,
    val description: String,
    val startSec: Long,
    val endSec: Long,
) {
    /** 0..1 of how far along the program is at [atSec]. */
    fun progress(atSec: Long): Float {
        if (endSec <= startSec) return 0f
        return ((atSec - startSec).toFloat() / (endSec - startSec)).coerceIn(0f, 1f)
    }
}
