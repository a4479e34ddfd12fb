package com.selnovan.engine

import kotlinx.serialization.Serializable

/** Which screen the app starts on. */
@Serializable
enum class StartScreen { HOME, LIVE_TV }
