/*
 * Draws the profile picker: one avatar per entry of ctrl.config.profiles, each opening its
 * profile, with a PIN pad first when it has a PIN, plus a pencil for editing and a final add
 * entry. Several local state variables form a small overlay flow: type choice leads to either the
 * adult name field or the parent gate, and the gate leads to the kids dialog. Editing and
 * unlocking are separate overlays. Overlays are placed after the main column in the same Box, so
 * they draw on top of it. When every overlay flag is clear again, focus returns to the first
 * avatar.
 */
package com.selnovan.player.ui

import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.Profile
import com.selnovan.player.AppController

/** Profile selection screen. */
@Composable
fun ProfilesScreen(ctrl: AppController) {
    var adding by remember { mutableStateOf(false) }
    var choosingType by remember { mutableStateOf(false) }
    // Holds an existing kids profile id or the literal "new". After the gate passes, the value is
    // handed unchanged to kidsDialogFor.
    var parentGateFor by remember { mutableStateOf<String?>(null) } // profile id, or "new"
    var kidsDialogFor by remember { mutableStateOf<String?>(null) } // profile id, or "new"
    var name by remember { mutableStateOf("") }
    var editingId by remember { mutableStateOf<String?>(null) }
    // Set to the locked profile whose avatar was clicked. While it is non-null the PinPad overlay
    // is shown.
    var unlocking by remember { mutableStateOf<Profile?>(null) }
    // Whenever a modal (edit dialog, new-profile field, unlock prompt) closes,
    // pull focus back to the first avatar so the D-pad is never focus-less.
    val requester = remember { FocusRequester() }
    // All six overlay states are keys, so the effect reruns whenever any of them changes, and also
    // once on first composition. With an empty profile list no node carries the requester, so
    // runCatching keeps a throw from requestFocus from escaping.
    LaunchedEffect(editingId, unlocking, choosingType, parentGateFor, kidsDialogFor, adding) {
        if (editingId == null && unlocking == null && !choosingType &&
            parentGateFor == null && kidsDialogFor == null && !adding
        ) runCatching { requester.requestFocus() }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            SelnovanLogo(size = 40.dp)
            Spacer(Modifier.height(26.dp))
            Text("Who's watching?", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(30.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(34.dp), verticalAlignment = Alignment.Top) {
                // Only index 0 attaches the shared requester, which makes the first profile the
                // focus target every time an overlay closes.
                ctrl.config.profiles.forEachIndexed { i, p ->
                    val kidsTag = if (p.isKids) "  (kids)" else ""
                    val avatarMod = if (i == 0) Modifier.focusRequester(requester) else Modifier
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The modulo keeps the colour index inside avatarColors. For example, with
                        // six colours a colorIndex of 7 picks entry 1.
                        Avatar(
                            label = p.name + kidsTag,
                            letter = p.initial(),
                            color = avatarColors[p.colorIndex % avatarColors.size],
                            locked = p.hasPin,
                            modifier = avatarMod
                        ) {
                            // A profile with a PIN only sets unlocking here. It is entered later
                            // from the PinPad submit path, through enterProfileUnlocked.
                            if (p.hasPin) unlocking = p else ctrl.enterProfile(p)
                        }
                        // Kids profiles route the pencil through the parent gate with their id.
                        // Other profiles open the edit dialog directly.
                        Spacer(Modifier.height(8.dp))
                        // Kids profiles are parent gated before they can be opened
                        // for editing.
                        PencilButton(onClick = {
                            if (p.isKids) parentGateFor = p.id else editingId = p.id
                        })
                    }
                }
                // Add-profile entry: ask what kind of profile BEFORE asking for
                // a name. A kids profile goes through the parent gate.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Clicking this entry only opens the type choice. The name field appears
                    // later, and only for the adult path.
                    Avatar(
                        label = "Add profile", letter = "+",
                        color = Color(0xFF2A3342), locked = false
                    ) { choosingType = true }
                }
            }
            if (adding) {
                Spacer(Modifier.height(28.dp))
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    TextInput(
                        label = "Profile name",
                        value = name,
                        onChange = { name = it },
                        modifier = Modifier.width(260.dp),
                        imeAction = ImeAction.Done
                    )
                    // Create stays disabled while the name is empty or whitespace only. The name
                    // and adding flag are cleared before enterProfile receives the newly added
                    // profile.
                    FocusButton(
                        "Create",
                        enabled = name.isNotBlank()
                    ) { ctrl.addProfile(name).also { name = ""; adding = false }.let { ctrl.enterProfile(it) } }
                    // Clearing name here means the next add starts with an empty field.
                    FocusButton("Cancel") { adding = false; name = "" }
                }
            }
        }

        // ── PIN gate ────────────────────────────────────────────────
        unlocking?.let { profile ->
            PinPad(
                title = "Enter the PIN for ${profile.name}",
                lockedSeconds = { ctrl.pinAttempts.secondsLocked(profile.id) },
                onCancel = { unlocking = null },
                onSubmit = { entered ->
                    if (profile.checkPin(entered)) {
                        // On success the attempt record is reset before the prompt closes. The
                        // lambda then returns null, while the failure branch returns a message
                        // string.
                        ctrl.pinAttempts.recordRight(profile.id)
                        unlocking = null
                        ctrl.enterProfileUnlocked(profile)
                        null
                    } else {
                        ctrl.pinAttempts.recordWrong(profile.id)
                        // The lockout is read after the wrong try is recorded. So the try that
                        // reaches the limit already reports the wait instead of "Wrong PIN".
                        val wait = ctrl.pinAttempts.secondsLocked(profile.id)
                        if (wait > 0) "Too many wrong tries. Wait $wait seconds."
                        else "Wrong PIN. Try again."
                    }
                }
            )
        }

        // ── Edit profile ────────────────────────────────────────────
        editingId?.let { id ->
            ProfileEditDialog(ctrl, id, onClose = { editingId = null })
        }

        // ── Profile type choice ─────────────────────────────────────
        if (choosingType) {
            // Adult choice opens the inline name field. Kids choice skips it and starts the parent
            // gate with target "new".
            ProfileTypeChoice(
                onAdult = { choosingType = false; adding = true },
                onKids = { choosingType = false; parentGateFor = "new" },
                onCancel = { choosingType = false }
            )
        }

        // ── Kids profiles: parent gate + kids profile dialog ────────
        parentGateFor?.let { target ->
            val title = if (target == "new") "Add a kids profile" else "Change kids profile"
            // A pass moves the target from parentGateFor into kidsDialogFor, so the gate and the
            // kids dialog are never shown together.
            ParentGate(
                ctrl, title,
                onCancel = { parentGateFor = null },
                onOk = { parentGateFor = null; kidsDialogFor = target },
                true
            )
        }
        // "new" becomes existingId = null. Any other value is passed on as the id of the kids
        // profile being changed.
        kidsDialogFor?.let { target ->
            KidsProfileDialog(
                ctrl,
                existingId = if (target == "new") null else target,
                onClose = { kidsDialogFor = null }
            )
        }
    }
}

/**
 * Draws one circular focusable avatar with its letter, an optional lock badge and a label. Focus
 * drives a scale animation, a white ring and the label colour.
 */
@Composable
private fun Avatar(
    label: String,
    letter: String,
    color: Color,
    locked: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // Animates between 1 and 1.12 whenever the focused flag changes.
    val scale by animateFloatAsState(if (focused) 1.12f else 1f, label = "avatar")
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.BottomEnd) {
            // onFocusChanged sits before focusable so it observes this node's own focus. scale
            // comes before size and clip, so the whole circle, ring included, grows. The border
            // width drops to 0 when the avatar is not focused.
            Box(
                modifier = Modifier
                    .dpadClick(onClick = onClick)
                    .onFocusChanged { focused = it.isFocused }
                    .focusable()
                    .scale(scale)
                    .size(104.dp)
                    .clip(CircleShape)
                    .background(color)
                    .border(if (focused) 4.dp else 0.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(letter, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Black)
            }
            // The outer Box aligns BottomEnd, so the badge overlaps the lower-right edge of the
            // circle.
            if (locked) LockBadge(Modifier.padding(2.dp))
        }
        Spacer(Modifier.height(12.dp))
        // The label is dimmed unless its avatar holds focus.
        Text(label, color = if (focused) Color.White else textDim, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
