/*
 * Three serializable buffer choices, FAST through STABLE, encoded by constant name by default.
 */
package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * Player buffer preference.
 */
@Serializable
enum class BufferMode {
    FAST,
    BALANCED,
    STABLE
}
