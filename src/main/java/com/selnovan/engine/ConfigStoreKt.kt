@file:JvmName("ConfigStoreKt")

package com.selnovan.engine

/** The default PIN for Adult content. */
const val DEFAULT_ADULT_PIN = "7878"
