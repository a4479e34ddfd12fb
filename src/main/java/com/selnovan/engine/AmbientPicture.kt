package com.selnovan.engine

/** One ambient frame: the image and whatever its source calls it. */
data class AmbientPicture(val url: String, val title: String)
