/*
 * Offers sleep timer lengths whose ids are minute counts, parses the picked id to Int for
 * ctrl.setSleepTimer, then toasts a confirmation.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.Composable
import com.selnovan.player.AppController

/** Lets the user pick how long until playback stops, or turn the timer off. */
@Composable
fun SleepTimerDialog(ctrl: AppController, onDismiss: () -> Unit) {
    // When this is null, the footnote shows the generic hint instead of the remaining time.
    val left = ctrl.sleepLeftText()
    ChoiceDialog(
        title = "Sleep timer",
        selectedId = "0",
        choices = listOf(
            Choice("0", "Off"),
            Choice("15", "15 minutes"),
            Choice("30", "30 minutes"),
            Choice("45", "45 minutes"),
            Choice("60", "1 hour"),
            Choice("90", "1 hour 30 minutes"),
            Choice("120", "2 hours")
        ),
        onPick = {
            ctrl.setSleepTimer(it.toInt())
            ctrl.toast(if (it == "0") "Sleep timer off" else "Sleep timer set")
        },
        onDismiss = onDismiss,
        footnote = left?.let { "Stops in $it" } ?: "Playback stops by itself after the time you choose"
    )
}
