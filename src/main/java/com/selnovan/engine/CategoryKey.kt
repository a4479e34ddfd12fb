package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * Composite reference to a category: a provider id plus the category id within that provider.
 */
@Serializable
data class CategoryKey(val providerId: String, val categoryId: String)
