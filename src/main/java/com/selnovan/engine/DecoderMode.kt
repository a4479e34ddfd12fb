/*
 * Defines the two decoder choices, hardware and software, as a serializable enum.
 */
package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization writes each constant by its name, so renaming one changes stored values.
 */
@Serializable
enum class DecoderMode { HARDWARE, SOFTWARE }
