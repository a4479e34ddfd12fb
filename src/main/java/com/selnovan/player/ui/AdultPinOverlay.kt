/*
 * Renders one dialog for each value of ctrl.adultGate, and nothing when it is null or an unknown
 * string. "unlock" checks the PIN and shows adult channels, then moves to "offerChange" while the
 * PIN is still the default. "verifyChange" checks the PIN and leads to "new1", then "new2", which
 * stores the new PIN. Each onSubmit returns null when the entry is accepted, or message text when
 * it is refused.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.selnovan.engine.BlockRules
import com.selnovan.engine.DEFAULT_ADULT_PIN
import com.selnovan.player.AppController

/**
 * The whole Adult-channels flow, as overlays.
 *
 * A state machine driven by [AppController.adultGate].
 */
@Composable
fun AdultPinOverlay(ctrl: AppController) {
    val gate = ctrl.adultGate ?: return
    // Holds the first entry from "new1" so that "new2" can compare against it. It survives
    // recompositions.
    var pending by remember { mutableStateOf("") }
    // Remembered once per controller, so the PIN pad can ask for the remaining lock seconds
    // whenever it needs them.
    val locked = remember(ctrl) { { ctrl.adultSecondsLocked() } }

    when (gate) {
        // After unlocking with the default PIN, offer to choose a new one.
        "offerChange" -> ChoiceDialog(
            title = "Adult channels are now shown",
            choices = listOf(Choice("change", "Yes, choose my own PIN"), Choice("keep", "Not now")),
            selectedId = "change",
            onPick = { id -> ctrl.adultGate = if (id == "change") "new1" else null },
            onDismiss = { if (ctrl.adultGate == "offerChange") ctrl.adultGate = null },
            subtitle = "The PIN is still the default (7878), which anyone can read here. Choose your own?",
        )

        "new1" -> PinPad(
            title = "Choose a new adult-channels PIN",
            subtitle = "4 digits",
            onCancel = { ctrl.adultGate = null },
            onSubmit = { pin ->
                if (pin == DEFAULT_ADULT_PIN) "Choose a different PIN than the default."
                else {
                    pending = pin
                    ctrl.adultGate = "new2"
                    null
                }
            },
        )

        "new2" -> PinPad(
            title = "Type the new PIN again",
            subtitle = "To be sure it is right",
            onCancel = { ctrl.adultGate = null },
            onSubmit = { pin ->
                if (pin == pending) {
                    ctrl.setAdultPin(pin)
                    ctrl.toast("Adult-channels PIN changed")
                    ctrl.adultGate = null
                    null
                } else {
                    // On a mismatch the flow returns to "new1". The old pending value stays until
                    // the next first entry replaces it.
                    ctrl.adultGate = "new1"
                    "The two PINs were different. Start again."
                }
            },
        )

        "verifyChange", "unlock" -> PinPad(
            title = if (gate == "unlock") "Adult channels are locked"
                    else "Change the adult-channels PIN",
            subtitle = if (ctrl.config.adultPinIsDefault)
                "Type the PIN. Until you change it, it is 7878"
                else "Type the adult-channels PIN",
            lockedSeconds = locked,
            onCancel = { ctrl.adultGate = null },
            onSubmit = { pin ->
                if (ctrl.checkAdultPin(pin)) {
                    if (gate == "unlock") {
                        // Clears hideAdult in the block rules, which is what makes adult channels
                        // visible.
                        ctrl.updateBlocks { it.copy(hideAdult = false) }
                        // Unlocked with the default PIN → offer the real PIN.
                        ctrl.adultGate =
                            if (ctrl.config.adultPinIsDefault) "offerChange" else null
                        // The toast is shown only when no change offer follows.
                        if (ctrl.adultGate == null) ctrl.toast("Adult channels are now shown")
                    } else {
                        // A correct PIN in "verifyChange" only opens the choose-new-PIN step.
                        ctrl.adultGate = "new1"
                    }
                    null
                } else {
                    // The lock time is read after the failed check, so the try that starts a lock
                    // already shows the wait message.
                    val secs = ctrl.adultSecondsLocked()
                    if (secs > 0) "Too many wrong tries. Wait $secs seconds."
                    else "Wrong PIN. Try again."
                }
            },
        )

        else -> Unit
    }
}
