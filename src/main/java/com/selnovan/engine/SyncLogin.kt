package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * A labelled username/password pair.
 */
@Serializable
internal data class SyncLogin(val label: String, val username: String, val password: String)
