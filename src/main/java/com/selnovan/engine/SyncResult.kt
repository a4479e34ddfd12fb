/*
 * Bundles a sync's status and config with its counts and the names that still need a login.
 */
package com.selnovan.engine

data class SyncResult(
    val status: SyncStatus,
    val config: AppConfig,
    val pulledProfiles: Int = 0,
    val pushedProfiles: Int = 0,
    val addedProviders: Int = 0,
    val needLogin: List<String> = emptyList()
)
