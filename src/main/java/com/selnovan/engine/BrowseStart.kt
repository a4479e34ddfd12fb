/*
 * Three serializable choices; kotlinx.serialization encodes each by its constant name by default.
 */
package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * Where browsing starts.
 */
@Serializable
enum class BrowseStart {
    FAVORITES,
    COUNTRY,
    TYPE
}
