package com.selnovan.player.ui

import com.selnovan.engine.SpeedResult
import com.selnovan.engine.SpeedTest

/** Coroutine block that drives the speed test, relaying live speed + progress. */
internal suspend fun runSpeedTest(
    onSample: (Float) -> Unit,
    onProgress: (Float) -> Unit
): SpeedResult = SpeedTest.run { speed, fraction ->
    onSample(speed.toFloat())
    // Speed is narrowed to Float for the state, and the fraction is passed through unchanged.
    onProgress(fraction)
}
