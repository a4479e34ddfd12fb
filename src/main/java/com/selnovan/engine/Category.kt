package com.selnovan.engine

/** Raw category as it arrives from the provider. */
data class Category(
    val providerId: String,
    val id: String,
    val name: String,
)
