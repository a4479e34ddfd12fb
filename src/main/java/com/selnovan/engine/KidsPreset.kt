package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * The preset of a kids profile. A kids profile shows ONLY categories whose [ContentType] is in
 * [KidsPolicy.allowedTypes] for its preset — an allowlist, so an unknown category hides.
 * Adult content is excluded for every kids preset.
 */
@Serializable
enum class KidsPreset { LITTLE, KIDS, TEEN }
