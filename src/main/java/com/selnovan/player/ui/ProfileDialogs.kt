/*
 * Builds the profile editing screens for a D-pad driven UI: focus-highlighted round buttons, a
 * lock badge, colour dots and a dialog that steps through PIN entry before it shows the editor.
 * ProfileEditDialog looks the profile up by id in ctrl.config on every composition and holds the
 * draft name, the verified flag, the current PinStep and the delete confirmation. It picks either
 * a PinPad for the active PIN step or EditBody. EditBody holds no state of its own. Colour and PIN
 * changes go to the controller straight away, while the name is written only on Save.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.Profile
import com.selnovan.player.AppController

/** Round pencil button, highlighted while focused. */
@Composable
fun PencilButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The focus flag is set by onFocusChanged, which sits before focusable in the chain so it
    // observes that focus target; clip comes before background so the fill stays circular.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .dpadClick(onClick = onClick)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .size(38.dp)
            .clip(CircleShape)
            .background(if (focused) selnovanCyan else panel)
            .border(1.dp, if (focused) Color.White else Color.White.copy(.2f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Edit,
            contentDescription = "Edit profile",
            modifier = Modifier.size(18.dp),
            tint = if (focused) Color.Black else Color.White,
        )
    }
}

/** Small lock badge marking a PIN-protected profile. */
@Composable
fun LockBadge(modifier: Modifier = Modifier) {
    // Has no focus or click handling, so D-pad navigation skips over it.
    Box(
        modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(Color(0xFF111827))
            .border(1.dp, Color.White.copy(.5f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Lock, contentDescription = "PIN protected", modifier = Modifier.size(14.dp), tint = Color.White)
    }
}

// ----------------------------------------------------------------- edit dialog

@Composable
fun ProfileEditDialog(ctrl: AppController, profileId: String, onClose: () -> Unit) {
    // A missing id, for example after removeProfile, makes the dialog call onClose once from an
    // effect and draw nothing, rather than closing during composition.
    val profile = ctrl.config.profiles.firstOrNull { it.id == profileId }
    if (profile == null) {
        LaunchedEffect(Unit) { onClose() }
        return
    }

    // Keyed on profileId, so opening the dialog for another id resets the draft name, verified and
    // pinStep; confirmDelete below is not keyed and keeps its value.
    var name by remember(profileId) { mutableStateOf(profile.name) }
    // A protected profile must be unlocked with its PIN before the editor shows.
    var verified by remember(profileId) { mutableStateOf(!profile.hasPin) }
    // Transitions: Verify goes to None on a correct PIN; None goes to NewEnter via onSetPin;
    // NewEnter goes to NewConfirm carrying the first PIN; NewConfirm goes to None on a match or
    // back to NewEnter on a mismatch; cancelling either new-PIN step returns to None.
    var pinStep by remember(profileId) {
        mutableStateOf<PinStep>(if (profile.hasPin) PinStep.Verify else PinStep.None)
    }
    var confirmDelete by remember { mutableStateOf(false) }

    val firstFocus = remember { FocusRequester() }
    val confirmFocus = remember { FocusRequester() }

    // Back closes the whole dialog from any step, including halfway through choosing a new PIN.
    BackHandler { onClose() }

    // Keyed on both values so it runs again each time a PIN step returns to the editor.
    // runCatching absorbs the exception requestFocus throws when the first colour dot is not
    // attached yet.
    LaunchedEffect(pinStep, verified) {
        if (pinStep == PinStep.None && verified) runCatching { firstFocus.requestFocus() }
    }
    // Moves focus onto the confirm button as soon as it appears, so the next OK press is the one
    // that deletes.
    LaunchedEffect(confirmDelete) {
        if (confirmDelete) runCatching { confirmFocus.requestFocus() }
    }

    when (val s = pinStep) {
        // Cancelling here closes the dialog, because the editor must not open unverified.
        // lockedSeconds lets the pad ask how long the lockout still lasts.
        PinStep.Verify -> PinPad(
            title = "Enter the PIN for ${profile.name}",
            onCancel = onClose,
            onSubmit = { pin ->
                val attempts = ctrl.pinAttempts
                if (profile.checkPin(pin)) {
                    // In each onSubmit, null means the PIN was accepted and a string is the
                    // message for a failed entry.
                    attempts.recordRight(profile.id)
                    verified = true
                    pinStep = PinStep.None
                    null
                } else {
                    // The wrong try is recorded before reading the lockout, so a lockout started
                    // by this very entry is reported, for example "Wait 30 seconds." when
                    // secondsLocked returns 30.
                    attempts.recordWrong(profile.id)
                    val secs = attempts.secondsLocked(profile.id)
                    if (secs > 0) "Too many wrong tries. Wait $secs seconds." else "Wrong PIN. Try again."
                }
            },
            lockedSeconds = { ctrl.pinAttempts.secondsLocked(profile.id) },
        )
        // Always returns null, so the pad accepts any complete entry here; the PIN is only held in
        // NewConfirm until it is typed a second time.
        PinStep.NewEnter -> PinPad(
            title = "Choose a 4-digit PIN",
            subtitle = "Use the number keys or move to a number and press OK",
            onCancel = { pinStep = PinStep.None },
            onSubmit = { pin -> pinStep = PinStep.NewConfirm(pin); null },
        )
        is PinStep.NewConfirm -> PinPad(
            title = "Type the same PIN again",
            onCancel = { pinStep = PinStep.None },
            onSubmit = { pin ->
                if (pin == s.first) {
                    // The PIN is saved only after both entries match. verified is already true, so
                    // the flow returns straight to the editor.
                    ctrl.editProfile(profile.id) { it.withPin(pin) }
                    ctrl.toast("PIN set for ${profile.name}")
                    pinStep = PinStep.None
                    null
                } else {
                    // A mismatch drops the first PIN and restarts at NewEnter with the message
                    // shown.
                    pinStep = PinStep.NewEnter
                    "The two PINs were different. Start again."
                }
            },
        )
        // The editor is drawn only when verified. Removing the PIN changes neither verified nor
        // pinStep, so the editor stays open and its Lock row follows profile.hasPin.
        PinStep.None -> if (verified) EditBody(
            ctrl = ctrl,
            profile = profile,
            name = name,
            onNameChange = { name = it },
            confirmDelete = confirmDelete,
            confirmFocus = confirmFocus,
            firstFocus = firstFocus,
            onSetPin = { pinStep = PinStep.NewEnter },
            onDisableLock = {
                ctrl.editProfile(profile.id) { it.withoutPin() }
                ctrl.toast("PIN removed")
            },
            onAskDelete = { confirmDelete = true },
            onCancelDelete = { confirmDelete = false },
            onDelete = {
                ctrl.removeProfile(profile.id)
                onClose()
            },
            onClose = onClose,
        )
    }
}

/**
 * Every action is reported through the callbacks or written through ctrl.editProfile, so what this
 * shows depends entirely on the profile and flags it is given.
 */
@Composable
private fun EditBody(
    ctrl: AppController,
    profile: Profile,
    name: String,
    onNameChange: (String) -> Unit,
    confirmDelete: Boolean,
    confirmFocus: FocusRequester,
    firstFocus: FocusRequester,
    onSetPin: () -> Unit,
    onDisableLock: () -> Unit,
    onAskDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xF2000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .width(560.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0B0F16))
                .border(1.dp, Color.White.copy(.12f), RoundedCornerShape(16.dp))
                .padding(24.dp)
                .trapFocus(),
        ) {
            Text("Edit profile", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(14.dp))

            TextInput(
                label = "Name",
                value = name,
                onChange = onNameChange,
                imeAction = ImeAction.Done,
            )

            Spacer(Modifier.height(14.dp))
            Text("COLOUR", color = textDim, fontSize = 12.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The list index becomes colorIndex, so the order of avatarColors decides which
                // stored value maps to which colour. A click saves at once and does not wait for
                // Save.
                avatarColors.forEachIndexed { i, c ->
                    // The first dot takes the initial focus.
                    val mod = if (i == 0) Modifier.focusRequester(firstFocus) else Modifier
                    ColorDot(
                        color = c,
                        selected = profile.colorIndex == i,
                        modifier = mod,
                    ) { ctrl.editProfile(profile.id) { it.copy(colorIndex = i) } }
                }
            }

            Spacer(Modifier.height(14.dp))
            Text("LOCK", color = textDim, fontSize = 12.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Change PIN and Set a PIN both start NewEnter without asking for the old PIN
                // again, since reaching this body already required verification.
                if (profile.hasPin) {
                    FocusButton("Change PIN", onClick = onSetPin)
                    FocusButton("Remove PIN", danger = true, onClick = onDisableLock)
                } else {
                    FocusButton("Set a PIN", onClick = onSetPin)
                }
            }
            Text(
                if (profile.hasPin) "This profile needs its PIN to open and to change Settings."
                else "Without a PIN anyone can open this profile.",
                modifier = Modifier.padding(top = 6.dp),
                color = textDim,
                fontSize = 12.sp,
            )

            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Save trims the name and writes it only if it is non-blank and different. For
                // example, "  Kids " against a stored "Kids" writes nothing, while a blank draft
                // keeps the old name. The dialog closes in every case.
                FocusButton("Save", onClick = {
                    if (name.isNotBlank() && name.trim() != profile.name) {
                        ctrl.editProfile(profile.id) { it.copy(name = name.trim()) }
                    }
                    onClose()
                })
                // Close throws away an unsaved name, but colour and PIN changes made here are
                // already stored.
                FocusButton("Close", onClick = onClose)
                Spacer(Modifier.weight(1f))
                // Delete is offered only while more than one profile exists, so the last profile
                // cannot be removed from this dialog.
                if (ctrl.config.profiles.size > 1) {
                    // Deleting takes two presses: the first swaps in the confirm and Keep buttons,
                    // and Keep clears the flag again.
                    if (confirmDelete) {
                        FocusButton(
                            "Press OK again to DELETE",
                            modifier = Modifier.focusRequester(confirmFocus),
                            danger = true,
                            onClick = onDelete,
                        )
                        FocusButton("Keep", onClick = onCancelDelete)
                    } else {
                        FocusButton("Delete profile", danger = true, onClick = onAskDelete)
                    }
                }
            }
        }
    }
}

/**
 * The border is 3dp while focused, 2dp when selected and 0dp otherwise, so focus takes priority
 * over the selection mark. Clicks are passed to onClick unchanged.
 */
@Composable
fun ColorDot(
    color: Color,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .dpadClick(onClick = onClick)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .size(34.dp)
            .clip(CircleShape)
            .background(color)
            .border(
                width = if (focused) 3.dp else if (selected) 2.dp else 0.dp,
                color = if (focused) Color.White else Color.White.copy(.7f),
                shape = CircleShape,
            ),
    )
}

/** First letter of the profile name, upper-cased, or "?" when the name is empty. */
fun Profile.initial(): String = name.firstOrNull()?.uppercase() ?: "?"
