package com.selnovan.engine

import kotlinx.serialization.Serializable

/** One internet radio station from the radio directory. */
@Serializable
data class RadioStation(
    val id: String,
    val name: String,
    val url: String,
    val logoUrl: String? = null,
    val countryCode: String = "",
    val country: String = "",
    val tags: List<String> = emptyList(),
    val bitrate: Int = 0,
    val codec: String = "",
)
