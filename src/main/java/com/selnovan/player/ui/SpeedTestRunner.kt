package com.selnovan.player.ui

import androidx.compose.runtime.MutableFloatState
import com.selnovan.engine.SpeedResult
import com.selnovan.engine.SpeedTest

/** Coroutine block that drives the speed test, relaying live speed + progress. */
internal suspend fun speedRun(
    live: MutableFloatState,
    progress: MutableFloatState
): SpeedResult = SpeedTest.run { speed, fraction ->
    live.floatValue = speed.toFloat()
    // Speed is narrowed to Float for the state, and the fraction is passed through unchanged.
    progress.floatValue = fraction
}
