package com.selnovan.player

/** One picture of [Screen.Pictures]. */
data class PictureItem(val title: String, val url: String)
