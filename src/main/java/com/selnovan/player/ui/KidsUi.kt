/*
 * Compose screens for parental control of kids profiles: a parent PIN gate, a notice shown when no
 * PIN can be checked, a profile-type picker, the create/edit dialog for kids profiles and the
 * full-screen lock overlay. LockOverlay opens ParentGate to grant extra time, and ParentGate shows
 * NoParentNotice when the controller cannot verify a parent. KidsProfileDialog keeps every edit in
 * local state and writes to AppController only when Save or the confirmed Delete is pressed. A
 * single KidsPick value decides which picker is drawn and where focus returns. Picker values are
 * encoded as strings for ChoiceDialog and decoded again on pick.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.KidsPolicy
import com.selnovan.engine.KidsPreset
import com.selnovan.engine.LockReason
import com.selnovan.engine.Profile
import com.selnovan.player.AppController
import com.selnovan.player.LockUi
import kotlinx.coroutines.delay

/**
 * Shows a PinPad whose onSubmit returns null after a correct PIN (having already called onOk) or
 * an error message after a wrong one. The lockout countdown is passed as a lambda so the pad reads
 * the current value rather than a snapshot.
 */
@Composable
fun ParentGate(ctrl: AppController, title: String, onCancel: () -> Unit, onOk: () -> Unit,
               openWhenNoPin: Boolean = false) {
    // Without an adult PIN nothing can be verified: either let the caller through
    // (openWhenNoPin) or explain how to set a PIN.
    if (!ctrl.canVerifyParent) {
        // LaunchedEffect(Unit) runs onOk once after composition instead of during it, and does not
        // run again on recomposition while this gate stays in the tree.
        if (openWhenNoPin) LaunchedEffect(Unit) { onOk() } else NoParentNotice(onCancel)
        return
    }
    PinPad(
        title = title,
        subtitle = "A parent's PIN is needed",
        lockedSeconds = { ctrl.parentSecondsLocked() },
        onCancel = onCancel,
        onSubmit = { pin ->
            if (ctrl.checkParentPin(pin)) { onOk(); null }
            else {
                // Read after checkParentPin, so the wrong try that starts a lockout already gets
                // the wait text: 30 gives "Too many wrong tries. Wait 30 seconds.", and 0 gives
                // the plain retry message.
                val wait = ctrl.parentSecondsLocked()
                if (wait > 0) "Too many wrong tries. Wait $wait seconds." else "Wrong PIN. Try again."
            }
        },
    )
}

/** No profile can verify a PIN, so access must not be granted — the notice
 *  tells the user what to do instead. */
@Composable
fun NoParentNotice(onClose: () -> Unit) {
    // Back closes the notice exactly like the OK button.
    BackHandler(onBack = { onClose() })
    val keep = remember { FocusRequester() }
    // requestFocus throws if the requester is not attached yet; runCatching drops that failure so
    // the notice still shows without initial focus on OK.
    LaunchedEffect(Unit) { runCatching { keep.requestFocus() } }
    Box(modifier = Modifier.fillMaxSize().background(Color(0xF2000000)),
        contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(520.dp).clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0B0F16))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                .padding(24.dp)
                .trapFocus(),
        ) {
            Text("A parent PIN comes first", color = Color.White, fontSize = 20.sp,
                fontWeight = FontWeight.Black)
            Spacer(Modifier.height(10.dp))
            Text(
                "Kids profiles are managed by a parent. Give your own (adult) profile " +
                    "a PIN first: choose \"Who's watching\", press the pencil under your " +
                    "profile and set a PIN. Then come back here.",
                color = TextDim, fontSize = 14.sp,
            )
            Spacer(Modifier.height(18.dp))
            FocusButton("OK", Modifier.focusRequester(keep), onClick = { onClose() })
        }
    }
}

/** A small picker to choose the kind of profile before creating one. */
@Composable
fun ProfileTypeChoice(onAdult: () -> Unit, onKids: () -> Unit, onCancel: () -> Unit) {
    // "adult" is preselected, and on pick any id other than "kids" goes to onAdult.
    val choices = listOf(
        Choice("adult", "Adult", "Full access. Can have a PIN."),
        Choice("kids", "Kids", "Limited channels, time limits and bedtime. Needs a parent PIN."),
    )
    ChoiceDialog("Add a profile", choices, "adult",
        onPick = { if (it == "kids") onKids() else onAdult() }, onDismiss = onCancel)
}

/** Which sub-picker inside the kids dialog is open. One state drives all three
 *  pickers so only one is ever shown at a time. */
private enum class KidsPick { NONE, PRESET, LIMIT, BEDTIME }

/**
 * Daily limits in minutes; null means no limit. The picker encodes null as "-1" because
 * ChoiceDialog ids are strings.
 */
private val LIMIT_CHOICES: List<Int?> = listOf(null, 30, 60, 90, 120, 180, 240)

/**
 * Each pair is stored into quietFrom and quietTo as-is; the leading null pair is shown as "Off"
 * and clears the bedtime.
 */
private val BEDTIMES: List<Pair<Int?, Int?>> = listOf(
    null to null, 1200 to 420, 1260 to 420, 1320 to 420, 1320 to 480, 1380 to 480,
)

/**
 * Whole hours are shown in hours: 120 gives "2 h a day", 60 gives "1 h a day", 90 gives "90 min a
 * day".
 */
private fun limitText(min: Int?): String = when {
    min == null -> "No limit"
    min % 60 == 0 -> "${min / 60} h a day"
    else -> "$min min a day"
}

/**
 * "Off" when either end is null or both ends are equal; otherwise both ends are formatted by
 * KidsPolicy.timeText.
 */
private fun bedtimeText(from: Int?, to: Int?): String =
    if (from == null || to == null || from == to) "Off"
    else "${KidsPolicy.timeText(from)} - ${KidsPolicy.timeText(to)}"

/**
 * The when is exhaustive over KidsPreset, so a new preset will not compile until it gets a note
 * here and a name in presetName.
 */
private fun presetNote(p: KidsPreset): String = when (p) {
    KidsPreset.LITTLE -> "Only kids channels"
    KidsPreset.KIDS -> "Kids, documentaries and music"
    KidsPreset.TEEN -> "Almost everything, never adult"
}

private fun presetName(p: KidsPreset): String = when (p) {
    KidsPreset.LITTLE -> "Little kids"
    KidsPreset.KIDS -> "Kids"
    KidsPreset.TEEN -> "Teens"
}

/**
 * Create or edit a kids profile. Name and colour are edited here too.
 */
@Composable
fun KidsProfileDialog(
    ctrl: AppController,
    existingId: String?,
    onClose: () -> Unit,
    onSaved: (Profile) -> Unit = {},
) {
    // existing is null when existingId is null or matches no profile; the dialog then works in
    // create mode.
    val existing = ctrl.config.profiles.firstOrNull { it.id == existingId }
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var colorIndex by remember {
        // A new profile's default colour cycles through AvatarColors by profile count: with 3
        // profiles and 8 colours it gets index 3, and with 8 profiles it wraps back to 0.
        mutableStateOf(existing?.colorIndex
            ?: (ctrl.config.profiles.size % AvatarColors.size)) }
    var preset by remember { mutableStateOf(existing?.kidsPreset ?: KidsPreset.KIDS) }
    // remember has no keys, so these fields are seeded once from the stored profile and do not
    // follow later config changes while the dialog is open.
    var limit by remember { mutableStateOf(existing?.dailyLimitMin) }
    var quietFrom by remember { mutableStateOf(existing?.quietFromMin) }
    var quietTo by remember { mutableStateOf(existing?.quietToMin) }
    var open by remember { mutableStateOf(KidsPick.NONE) }
    var askDelete by remember { mutableStateOf(false) }

    val nameFocus = remember { FocusRequester() }
    val presetFocus = remember { FocusRequester() }
    val limitFocus = remember { FocusRequester() }
    val bedtimeFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }
    val deleteFocus = remember { FocusRequester() }
    // When a picker closes, focus goes back to the row it was opened from; on
    // first show it goes to the name field (new) or the preset row (edit).
    var returnTo by remember { mutableStateOf(KidsPick.NONE) }
    // Opening a picker only records it in returnTo. On close (NONE) the effect waits 60 ms, then
    // focuses the row that opened the picker. On first composition both are NONE, so focus goes to
    // the name field for a new profile or the preset row for an edit. runCatching drops the
    // failure if the requester is not attached.
    LaunchedEffect(open) {
        if (open != KidsPick.NONE) { returnTo = open; return@LaunchedEffect }
        delay(60)
        runCatching {
            when (returnTo) {
                KidsPick.PRESET -> presetFocus
                KidsPick.LIMIT -> limitFocus
                KidsPick.BEDTIME -> bedtimeFocus
                KidsPick.NONE -> if (existing == null) nameFocus else presetFocus
            }.requestFocus()
        }
    }

    // Disabled while a picker is shown, so this handler cannot close the whole dialog then.
    BackHandler(enabled = open == KidsPick.NONE) { onClose() }
    // Moves focus to the confirm button once the two-step delete has swapped it in.
    LaunchedEffect(askDelete) { if (askDelete) runCatching { deleteFocus.requestFocus() } }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xF2000000)),
        contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(600.dp).heightIn(max = 410.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0B0F16))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                .verticalScroll(rememberScrollState())
                .padding(vertical = 22.dp)
                .trapFocus(),
        ) {
            Text(
                if (existing == null) "New kids profile" else "Kids profile: ${existing.name}",
                color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
            Spacer(Modifier.height(12.dp))

            Box(modifier = Modifier.padding(horizontal = 24.dp)) {
                TextInput("Name", name, { name = it }, Modifier.focusRequester(nameFocus),
                    imeAction = ImeAction.Done)
            }
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AvatarColors.forEachIndexed { i, c ->
                    ColorDot(c, selected = colorIndex == i, onClick = { colorIndex = i })
                }
            }

            GroupLabel("What they can watch")
            ValueRow("Channels", presetName(preset), onClick = { open = KidsPick.PRESET },
                modifier = Modifier.focusRequester(presetFocus), subtitle = presetNote(preset))

            GroupLabel("Limits")
            ValueRow("Daily watch time", limitText(limit),
                onClick = { open = KidsPick.LIMIT }, modifier = Modifier.focusRequester(limitFocus))
            ValueRow("Bedtime (TV locks)", bedtimeText(quietFrom, quietTo),
                onClick = { open = KidsPick.BEDTIME },
                modifier = Modifier.focusRequester(bedtimeFocus).focusProperties { down = saveFocus },
                subtitle = "Outside these hours the profile is locked. A parent PIN gives extra time.")
            NoteText("Adult channels are always hidden here, and cannot be switched on.")

            Spacer(Modifier.height(14.dp))
            Row(modifier = Modifier.padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Save stays disabled until the name has a non-blank character.
                FocusButton("Save", Modifier.focusRequester(saveFocus), enabled = name.isNotBlank(), onClick = {
                    val p = if (existing == null) ctrl.addKidsProfile(
                        name, colorIndex, preset, limit, quietFrom, quietTo)
                    else {
                        // Edit path: name and colour go through editProfile and the kids settings
                        // through updateKids. The profile is then read back from config so onSaved
                        // gets the stored version; first expects the profile to still exist.
                        ctrl.editProfile(existing.id) { it.copy(name = name.trim(), colorIndex = colorIndex) }
                        ctrl.updateKids(existing.id, preset, limit, quietFrom, quietTo)
                        ctrl.config.profiles.first { it.id == existing.id }
                    }
                    onSaved(p)
                    onClose()
                })
                FocusButton("Cancel", onClick = { onClose() })
                Spacer(Modifier.weight(1f))
                if (existing != null) {
                    // Two-step delete: the first press only sets askDelete, which swaps Delete for
                    // the confirm button and Keep, and Keep resets it.
                    if (askDelete) {
                        FocusButton("Press OK again to DELETE", Modifier.focusRequester(deleteFocus),
                            danger = true, onClick = {
                                ctrl.removeProfile(existing.id); onClose()
                            })
                        FocusButton("Keep", onClick = { askDelete = false })
                    } else FocusButton("Delete", danger = true, onClick = { askDelete = true })
                }
            }
        }

        // The pickers are drawn over the card, outside the scrolling column.
        when (open) {
            // The choice id is the enum name, decoded back with KidsPreset.valueOf.
            KidsPick.PRESET -> ChoiceDialog(
                "What can they watch?",
                KidsPreset.entries.map { Choice(it.name, presetName(it), presetNote(it)) },
                preset.name,
                onPick = { preset = KidsPreset.valueOf(it) },
                onDismiss = { open = KidsPick.NONE },
            )
            KidsPick.LIMIT -> ChoiceDialog(
                "Daily watch time",
                LIMIT_CHOICES.map { Choice((it ?: -1).toString(), limitText(it)) },
                (limit ?: -1).toString(),
                onPick = { limit = it.toInt().takeIf { m -> m > 0 } },
                onDismiss = { open = KidsPick.NONE },
            )
            KidsPick.BEDTIME -> ChoiceDialog(
                "Bedtime",
                BEDTIMES.map { (f, t) -> Choice("${f ?: -1}-${t ?: -1}", bedtimeText(f, t)) },
                "${quietFrom ?: -1}-${quietTo ?: -1}",
                onPick = {
                    val (f, t) = BEDTIMES.first { (a, b) -> "${a ?: -1}-${b ?: -1}" == it }
                    quietFrom = f; quietTo = t
                },
                onDismiss = { open = KidsPick.NONE },
                subtitle = "The TV locks between these times",
            )
            KidsPick.NONE -> Unit
        }
    }
}

/**
 * Full-screen lock shown when a kids profile has used its watch time or is in
 * its bedtime.
 */
@Composable
fun LockOverlay(ctrl: AppController, lock: LockUi) {
    // While true, ParentGate is drawn over the lock screen and back handling is left to it.
    var parentOpen by remember { mutableStateOf(false) }
    val extendFocus = remember { FocusRequester() }
    // Focus the extension button whenever the PIN pad is not open.
    LaunchedEffect(parentOpen) { if (!parentOpen) runCatching { extendFocus.requestFocus() } }
    // Back on the lock screen switches profile; it never dismisses the lock.
    BackHandler(enabled = !parentOpen) { ctrl.switchProfile() }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF05070B)),
        contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.lockColumnWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SelnovanLogo(size = 34.dp)
            Spacer(Modifier.height(26.dp))
            // QUIET_HOURS selects the bedtime wording; every other reason gets the used-time
            // wording.
            Text(
                if (lock.reason == LockReason.QUIET_HOURS) "It's bedtime"
                else "That's all for today",
                color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (lock.reason == LockReason.QUIET_HOURS)
                    "TV is off for ${lock.profileName} until ${lock.quietUntil ?: "the morning"}."
                else "${lock.profileName} has used today's watch time. See you tomorrow!",
                color = TextDim, fontSize = 15.sp,
            )
            Spacer(Modifier.height(30.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                FocusButton("Parent: 30 more minutes", Modifier.focusRequester(extendFocus),
                    onClick = { parentOpen = true })
                FocusButton("Switch profile", onClick = { ctrl.switchProfile() })
            }
        }

        // Drawn after the column inside the same Box, so the gate sits on top. openWhenNoPin keeps
        // its default of false, so without a parent PIN the notice is shown and no extension is
        // granted. On a correct PIN, onOk closes the gate and then calls grantExtension(30).
        if (parentOpen) {
            ParentGate(
                ctrl, "Allow 30 more minutes",
                onCancel = { parentOpen = false },
                onOk = { parentOpen = false; ctrl.grantExtension(30) },
            )
        }
    }
}

/** Fixed 560dp width for the lock screen column. */
private fun Modifier.lockColumnWidth(): Modifier = then(Modifier.width(560.dp))
