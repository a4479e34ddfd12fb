/*
 * Declares the two serializable profile kinds, adult and kids.
 */
package com.selnovan.engine

import kotlinx.serialization.Serializable

@Serializable enum class ProfileKind { ADULT, KIDS }
