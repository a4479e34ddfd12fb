package com.selnovan.engine

/** Result of checking whether this device is still allowed. */
data class RegistryStatus(
    val allowed: Boolean,
    val message: String?,
)
