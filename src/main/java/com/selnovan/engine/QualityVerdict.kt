package com.selnovan.engine

/** Veredicto final de calidad. [UNKNOWN] = indeterminado. */
enum class QualityVerdict { VERIFIED, LOWER, BETTER, UNKNOWN }
