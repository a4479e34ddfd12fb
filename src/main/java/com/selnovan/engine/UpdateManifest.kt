package com.selnovan.engine

import kotlinx.serialization.Serializable

/** The server's `latest.json`: the newest release, where to get it, and what changed. */
@Serializable
data class UpdateManifest(
    val versionCode: Int = 0,
    val versionName: String = "",
    val released: String = "",
    val apkUrl: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0,
    val minVersionCode: Int = 0,
    val changelog: List<ReleaseNotes> = emptyList(),
)
