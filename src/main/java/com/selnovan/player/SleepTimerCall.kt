package com.selnovan.player

import kotlinx.coroutines.delay

/** Waits [minutes], then clears the sleep timer and stops playback
 *  (closing Watch when it is the current screen). */
suspend fun sleepTimerCall(controller: AppController, minutes: Int) {
    // The Long literal makes the multiply Long, so large values don't overflow Int; 90 minutes
    // waits 5,400,000 ms.
    delay(minutes * 60_000L)
    controller.sleepAtMs = 0
    if (controller.screen is Screen.Watch) controller.closeWatch()
    else controller.playback.stop()
    controller.toast("Sleep timer: playback stopped")
}
