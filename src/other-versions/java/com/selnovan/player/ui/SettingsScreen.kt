/*
 * Builds parts of a settings screen that is driven by remote or keyboard direction keys: a fixed
 * set of sections, label text for the sync, auto-open and startup options, and a SideItem row for
 * the section sidebar. Dialog state lives in two MutableState holders, a nullable title string and
 * a nullable Pick that describes the open chooser. openDialog fills both of them, clearIf clears
 * the Pick only if it is still the same instance, and handleDialogChoice clears the title and
 * routes the chosen value. Small value() and set() extensions read and write these states.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.player.AppController

private enum class Section(val title: String, val hint: String) {
    Kids("Kids", "Safe viewing"),
    Account("Account", "Cloud sync"),
    Playback("Playback", "Behavior"),
    Advanced("Advanced", "Automation"),
    Diagnostics("Diagnostics", "Support"),
    About("About", "App info"),
}

/**
 * Because value defaults to null, a Choice can be built from a label alone.
 */
private data class Choice(val label: String, val value: String? = null)

/**
 * Holds one chooser dialog: its title, the text of the current setting, its options, explanatory
 * detail, an optional action and the callback that receives the picked string.
 */
private data class Pick(
    val title: String,
    val current: String,
    val choices: List<Choice>,
    val detail: String,
    val action: String? = null,
    val onPicked: (String) -> Unit,
)

private val dotDelimiter = prettyRegex(""" \S+ \S+ \S+ \S+ \S+ \S+ \S+\.\d+-\d+\.\d+\S*""")



/**
 * This when has no else branch, as do the two mappers below, so adding an enum constant stops
 * compilation until the constant gets a label.
 */
private fun ManualSyncInterval.syncLabel(): String = when (this) {
    ManualSyncInterval.Manual -> "Manual only"
    ManualSyncInterval.ThirtyMinutes -> "Every 30 minutes"
    ManualSyncInterval.OneHour -> "Every hour"
    ManualSyncInterval.ThreeHours -> "Every 3 hours"
    ManualSyncInterval.SixHours -> "Every 6 hours"
    ManualSyncInterval.TwelveHours -> "Every 12 hours"
    ManualSyncInterval.TwentyFourHours -> "Every 24 hours"
}

private fun AutoOpenTarget.autoOpenLabel(): String = when (this) {
    AutoOpenTarget.Home -> "Home"
    AutoOpenTarget.LastSection -> "Last used section"
    AutoOpenTarget.Live -> "Live TV"
    AutoOpenTarget.Movies -> "Movies"
    AutoOpenTarget.Series -> "Series"
    AutoOpenTarget.Playlists -> "Playlists"
}

private fun StartupScreen.startupLabel(): String = when (this) {
    StartupScreen.Kids -> "Kids hub"
    StartupScreen.Live -> "Live TV"
    StartupScreen.Movies -> "Movies"
    StartupScreen.Series -> "Series"
    StartupScreen.Playlists -> "Playlists"
    StartupScreen.Account -> "Account"
}

private data class FirstRunCloudFeedback(
    val statusLabel: String,
    val detail: String,
    val state: StatusState,
)

private fun MutableState<String>.value(): String = value

private fun MutableState<String>.set(value: String) {
    this.value = value
}

/**
 * MutableState<String> and MutableState<String?> erase to the same JVM signature, so without a
 * separate JVM name this overload would clash with the one above.
 */
@JvmName("setNullable")
private fun MutableState<String?>.set(value: String?) {
    this.value = value
}

private fun MutableState<Boolean>.value(): Boolean = value

private fun MutableState<Boolean>.set(value: Boolean) {
    this.value = value
}

private fun MutableState<Pick?>.value(): Pick? = value

private fun MutableState<Pick?>.set(value: Pick?) {
    this.value = value
}

/**
 * getOrPut creates a FocusRequester on the first lookup of a key and returns that same instance on
 * every later lookup, so each key keeps one stable requester.
 */
private fun HashMap<String, FocusRequester>.requesterFor(key: String): FocusRequester =
    getOrPut(key) { FocusRequester() }

/**
 * The receiver holds the dialog title. For example, a call with title "Sync" and current "Every
 * hour" leaves the receiver as "Sync" and the Pick carrying the same title and current value.
 */
private fun MutableState<String?>.openDialog(pick: MutableState<Pick?>, title: String, current: String, choices: List<Choice>, detail: String, action: String? = null, onPicked: (String) -> Unit) {
    set(title)
    pick.set(Pick(title, current, choices, detail, action, onPicked))
}

// A failed focus request counts as not focused.
private fun FocusRequester.requestOrFalse(): Boolean =
    runCatching { requestFocus() }.getOrDefault(false)

/**
 * The check uses identity, not equality, so a Pick that has since replaced the expected one stays
 * open even if it holds equal data.
 */
private fun MutableState<Pick?>.clearIf(expected: Pick) {
    if (value() === expected) set(null)
}

/**
 * The dialog title is cleared before the value is routed. "unlock" unlocks parent mode, and any
 * other value, such as "downloads", is stored as the locked feature.
 */
private fun MutableState<String?>.handleDialogChoice(
    controller: AppController,
    lockedFeature: MutableState<String?>,
    value: String,
) {
    set(null)
    when (value) {
        "unlock" -> controller.setParentUnlocked(true)
        else -> lockedFeature.set(value)
    }
}

/**
 * The verifier comes from the pending DropboxCode state and is sent together with the given code.
 */
private fun submitDropbox(
    controller: AppController,
    connecting: AppController.CloudUi.DropboxCode,
    code: String,
) {
    controller.submitDropboxCode(code, connecting.verifier)
}

@Composable
private fun SideItem(
    title: String,
    hint: String,
    selected: Boolean,
    onRight: () -> Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit,
) {
    // Drives the focus highlight and the text colour below.
    var focused by remember { mutableStateOf(false) }
    // This is rebuilt only when onRight changes. It consumes the event only on a Right key-down
    // for which onRight returns true, and because of short-circuiting, onRight is never called for
    // other keys or on key-up.
    val previewKeyEvent = remember(onRight) {
        { event: KeyEvent -> event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight && onRight() }
    }
    // Moving focus onto the row also selects it, so stepping through the sidebar selects items
    // without a click.
    val focusChanged = remember(onSelect) {
        { state: FocusState ->
            focused = state.isFocused
            if (state.isFocused) onSelect()
        }
    }
    // onFocusChanged sits before focusable, so it sees the focus state of that focus target.
    Row(
        modifier.dpadClick{
            onSelect()
        }.onPreviewKeyEvent(previewKeyEvent).onFocusChanged(focusChanged).focusable().fillMaxWidth()
            .background(if (focused) Color.White.copy(alpha = 0.1f) else Color.Transparent),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is the accent bar, which is coloured only while the item is selected.
        Box(
            Modifier.width(4.dp).height(46.dp).background(if (selected) selnovanCyan else Color.Transparent),
        )
        Column(Modifier.padding(horizontal = 20.dp, vertical = 9.dp)) {
            // Text is fully white when the item is selected or focused and at 65% alpha otherwise.
            // The Black weight marks selection only.
            Text(
                title,
                color = if (selected || focused) Color.White else Color.White.copy(alpha = 0.65f),
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Black else FontWeight.Bold,
            )
            Text(hint, color = textDim, fontSize = 11.sp, maxLines = 1)
        }
    }
}
