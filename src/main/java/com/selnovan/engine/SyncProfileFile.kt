package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * Sync payload wrapping a single [Profile].
 */
@Serializable
data class SyncProfileFile(val profile: Profile)
