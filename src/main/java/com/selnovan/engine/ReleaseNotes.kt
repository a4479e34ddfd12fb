package com.selnovan.engine

import kotlinx.serialization.Serializable

/** Release notes for one app version. */
@Serializable
data class ReleaseNotes(
    val versionCode: Int = 0,
    val versionName: String = "",
    val date: String = "",
    val items: List<String> = emptyList(),
)
