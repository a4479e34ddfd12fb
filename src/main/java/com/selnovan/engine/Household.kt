package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * Household-level settings.
 */
@Serializable
data class Household(
    val version: Int = 1,
    /** Password-verification record for the adult password. */
    val check: String? = null,
    /** The sync providers this household has set up. */
    val providers: List<SyncProvider> = emptyList(),
    /** IDs of the household's profiles. */
    val profileIds: List<String> = emptyList(),
)
