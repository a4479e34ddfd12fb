/*
 * Turns key presses on the watch screen into playback actions and shared UI state, and returns
 * whether each key was consumed. Only key-down events count. While the controls panel is open,
 * arrows and confirm keys go unconsumed so the panel's buttons receive them. Seeks go through seek
 * with the shared state, and play and pause update both the player and the paused flag. Most
 * handled keys also show the HUD and bump hudTick.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.type

import com.selnovan.player.AppController
import com.selnovan.player.PlayStatus
import com.selnovan.player.PlaybackManager

/** يعالج أزرار D-pad والوسائط في شاشة المشاهدة. */
 private class WatchScreenKeyHandler(
    private val playback: PlaybackManager,
    private val ctrl: AppController,
    private val last: LongArray,
    private val controlsOpen: MutableState<Boolean>,
    private val countdown: MutableState<Int?>,
    private val ended: MutableState<Boolean>,
    private val stayHere: MutableState<Boolean>,
    private val dur: MutableLongState,
    private val pos: MutableLongState,
    private val hud: MutableState<Boolean>,
    private val hudTick: MutableIntState,
    private val paused: MutableState<Boolean>,
    private val beginAt: MutableLongState,
    private val restartTick: MutableIntState,
) : (KeyEvent) -> Boolean {
    /**
     * Implementing the function type lets an instance be passed directly as a key-event callback.
     */
    override fun invoke(o: KeyEvent): Boolean = handleKey(o)

 private fun handleKey(e: KeyEvent): Boolean {
        // Held keys arrive as repeated KeyDown events, so ignoring key-up keeps each event to one
        // action.
        if (e.type != KeyEventType.KeyDown) return false
        // لوحة التحكم مفتوحة: اترك أزرارها تلتقط الأسهم و OK.

        if (controlsOpen.value &&
            (
                e.key == Key.DirectionLeft ||
                    e.key == Key.DirectionRight ||
                    e.key == Key.DirectionUp ||
                    e.key == Key.DirectionDown ||
                    e.key == Key.DirectionCenter ||
                    e.key == Key.Enter ||
                    e.key == Key.NumPadEnter
            )
        ) {
            return false
        }

        // مفتاحٌ مضغوطٌ مطوَّلاً: بعد ستّ تكرارات تصبح الخطوة 60 ثانية بدل 10.

        val turbo = e.nativeKeyEvent.repeatCount >= 6
        // Worked example: a repeatCount of 0 to 5 seeks by 10,000 ms, and 6 or more seeks by
        // 60,000 ms, forward or back.
        when (e.key) {
            Key.DirectionLeft, Key.MediaRewind -> {
                playbackSeek(if (turbo) -60_000L else -10_000L)
            }

            Key.DirectionRight, Key.MediaFastForward -> {
                playbackSeek(if (turbo) 60_000L else 10_000L)
            }

            Key.DirectionUp -> {
                hud.value = true
                // Incrementing hudTick records a change even when hud is already true, so repeated
                // presses are still noticed.
                hudTick.intValue++
            }

            Key.DirectionDown -> {
                // Once controls are open, the early return stops the arrows from reaching the seek
                // branches.
                controlsOpen.value = true
                hud.value = true
                hudTick.intValue++
            }

            Key.MediaPlay -> {
                playback.player.play()
                paused.value = false
                hud.value = true
                hudTick.intValue++
            }

            Key.MediaPause -> {
                playback.player.pause()
                paused.value = true
                hud.value = true
                hudTick.intValue++
            }

            Key.MediaPlayPause -> {
                // togglePause gets the current countdown and reports the new paused state through
                // the callback.
                togglePause(ctrl, countdown.value) {
                    paused.value = it
                    hud.value = true
                    hudTick.intValue++
                }
            }

            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // The order matters. An active countdown is cut to 0 first. A failed status then
                // restarts from the last position. An ended state consumes the key with no action.
                // Only after these does the key toggle pause.
                when {
                    countdown.value != null -> {
                        countdown.value = 0
                    }

                    // فشلٌ ظاهر: أعِد المحاولة من آخر موضع.

                    playback.status is PlayStatus.Failed -> {
                        // A new beginAt plus a changed restartTick is the signal to start playback
                        // again from last[0].
                        beginAt.longValue = last[0]
                        restartTick.intValue++
                    }

                    ended.value -> {}

                    else -> {
                        togglePause(ctrl, countdown.value) {
                            paused.value = it
                            hud.value = true
                            hudTick.intValue++
                        }
                    }
                }
            }

            else -> {
                // Any other key, Back included, is left for other handlers.
                return false
            }
        }
        return true
    }

 /**
  * delta is a signed offset in milliseconds, and the shared states are passed so that seek can
  * update position, the HUD and the end or countdown state.
  */
 private fun playbackSeek(delta: Long): Unit = seek(playback, last, countdown, ended, stayHere, dur, pos, hud, hudTick, delta)
}
