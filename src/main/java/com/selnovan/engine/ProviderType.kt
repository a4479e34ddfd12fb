package com.selnovan.engine

import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Proveedor
// ---------------------------------------------------------------------------

@Serializable
enum class ProviderType { XTREAM, M3U }
