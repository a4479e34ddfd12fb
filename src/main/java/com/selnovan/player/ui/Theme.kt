package com.selnovan.player.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Bg = Color(0xFF070A12)
val Panel = Color(0xFF0F141F)
val PanelHi = Color(0xFF1B2436)
val TextDim = Color.White.copy(alpha = 0.55f)
val Danger = Color(0xFFFF5470)

val AvatarColors = listOf(
    Color(0xFF00B8D4), Color(0xFFFF007F), Color(0xFF7928CA),
    Color(0xFFFFA000), Color(0xFF00C853), Color(0xFF2962FF),
)

val SidePanel = Color.White.copy(alpha = 0.035f)

// Lower-case names the screens use for the colours above and the logo's.
@get:JvmName("panelAlias") val panel get() = Panel
@get:JvmName("panelHiAlias") val panelHi get() = PanelHi
@get:JvmName("textDimAlias") val textDim get() = TextDim
@get:JvmName("dangerAlias") val danger get() = Danger
@get:JvmName("avatarColorsAlias") val avatarColors get() = AvatarColors
@get:JvmName("sidePanelAlias") val sidePanel get() = SidePanel
val selnovanCyan get() = SelnovanCyan
val selnovanPink get() = SelnovanPink

/** Deep app backdrop: near-black with a faint cyan/magenta aura.
 *  Plain radial gradients, no blur. */
fun Modifier.selnovanBackground(): Modifier = background(Bg).drawBehind {
    drawRect(
        Brush.radialGradient(
            colors = listOf(Color(0xFF00C2D6).copy(alpha = 0.11f), Color.Transparent),
            center = Offset(size.width * 0.08f, -size.height * 0.05f),
            radius = size.width * 0.62f,
        ),
    )
    drawRect(
        Brush.radialGradient(
            colors = listOf(Color(0xFF7A2CCB).copy(alpha = 0.12f), Color.Transparent),
            center = Offset(size.width * 0.95f, size.height * 1.05f),
            radius = size.width * 0.6f,
        ),
    )
}

/** App header bar: deep panel with a cyan→magenta accent line under it. */
fun Modifier.selnovanTopBar(): Modifier = drawBehind {
    drawRect(Brush.verticalGradient(listOf(Color(0xFF111A30).copy(alpha = 0.97f), Color(0xFF0A0F1D).copy(alpha = 0.92f))))
    val w = size.width
    drawRect(
        brush = Brush.horizontalGradient(
            listOf(
                SelnovanCyan.copy(alpha = 0f),
                SelnovanCyan.copy(alpha = 0.55f),
                SelnovanPink.copy(alpha = 0.55f),
                SelnovanPink.copy(alpha = 0f),
            ),
        ),
        topLeft = Offset(0f, size.height - 1.5f),
        size = Size(w, 1.5f),
    )
}

/** Minimum hold before a D-pad press counts as a long-press. */
private const val LONG_PRESS_MS = 700L

/**
 * Click that works with a D-pad (DirectionCenter/Enter/NumPadEnter keys) and a
 * touch tap, plus an optional long-press. For keys the long-press is timed
 * manually: it fires once when the hold reaches [LONG_PRESS_MS] or the key
 * event reports a long press.
 */
fun Modifier.dpadClick(
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // Zero means no press is recorded. A KeyUp with no recorded press does not click, so a press
    // that began on another element cannot click this one.
    val downAt = remember { mutableLongStateOf(0L) }
    val longFired = remember { mutableStateOf(false) }
    // rememberUpdatedState lets the pointerInput(Unit) and key lambdas call the latest callbacks
    // without restarting gesture detection when the caller passes new lambdas.
    val clickCb = rememberUpdatedState(onClick)
    val longCb = rememberUpdatedState(onLongClick)
    pointerInput(Unit) {
        detectTapGestures(onTap = { clickCb.value() }, onLongPress = { longCb.value?.invoke() })
    }
        .onPreviewKeyEvent { event ->
            val ne = event.nativeKeyEvent
            val isCenter = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
            when {
                !isCenter -> false
                event.type == KeyEventType.KeyDown -> {
                    if (downAt.longValue == 0L) {
                        // An auto-repeat without a recorded initial press is consumed
                        // but doesn't start the hold timer.
                        if (ne.repeatCount > 0) return@onPreviewKeyEvent true
                        downAt.longValue = SystemClock.uptimeMillis()
                        longFired.value = false
                    }
                    // Fire the long-press once the hold elapses, regardless of event spacing.
                    if (longCb.value != null && !longFired.value &&
                        (SystemClock.uptimeMillis() - downAt.longValue >= LONG_PRESS_MS || ne.isLongPress)
                    ) {
                        // Set before invoking so a later repeat in the same hold cannot fire the
                        // long-press a second time.
                        longFired.value = true
                        longCb.value?.invoke()
                    }
                    // Every KeyDown of an OK key is consumed, including repeats, so the key never
                    // reaches other handlers while this element handles it.
                    true
                }
                event.type == KeyEventType.KeyUp -> {
                    // Read both flags before resetting them. The click fires only for a recorded
                    // press that did not already fire the long-press.
                    val held = downAt.longValue != 0L
                    val wasLong = longFired.value
                    downAt.longValue = 0L
                    longFired.value = false
                    if (held && !wasLong) clickCb.value()
                    true
                }
                else -> false
            }
        }
        .onFocusChanged {
            // If focus leaves mid-hold, reset so the next press times cleanly.
            if (!it.isFocused) {
                downAt.longValue = 0L
                longFired.value = false
            }
        }
}

/** Rounded focusable button — white border + stronger fill when focused. */
@Composable
fun FocusButton(
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    danger: Boolean = false,
    compact: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .dpadClick(
                onLongClick = onLongClick?.let { { if (enabled) it() } },
                onClick = { if (enabled) onClick() },
            )
            .onFocusChanged { focused = it.isFocused }
            .focusable(enabled = enabled)
            .clip(shape)
            .background(
                when {
                    // Focus takes priority over selection. A selected button that has focus shows
                    // the focus colour, not PanelHi.
                    focused -> if (danger) Danger else selnovanCyan
                    selected -> PanelHi
                    else -> Panel
                },
            )
            .border(1.dp, if (focused) Color.White else Color.White.copy(alpha = 0.12f), shape)
            .padding(horizontal = if (compact) 11.dp else 18.dp, vertical = if (compact) 8.dp else 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = when {
                !enabled -> TextDim
                focused -> Color.Black
                else -> Color.White
            },
            fontSize = if (compact) 13.sp else 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Focusable text field built on BasicTextField with a two-step D-pad flow:
 *
 *  - While idle the field is read-only: OK (on key up) or a tap starts editing;
 *    Up/Down move focus to the adjacent field.
 *  - While editing the IME is shown; Up/Down, Done and Next stop editing, hide
 *    the keyboard and move focus; Back stops editing without moving focus.
 */
@Composable
fun TextInput(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
) {
    val focused = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val shape = RoundedCornerShape(8.dp)

    // The IME is shown when editing starts; losing focus while editing ends
    // editing and hides the IME.
    LaunchedEffect(editing.value) { if (editing.value) keyboard?.show() }
    // If focus leaves while editing, editing stops and the IME is hidden. Without this, the field
    // would come back editable the next time it is focused.
    LaunchedEffect(focused.value) {
        if (!focused.value && editing.value) {
            editing.value = false
            keyboard?.hide()
        }
    }

    // With no direction, only editing stops and focus stays on this field. This is the Back case.
    fun stopTyping(next: FocusDirection? = null) {
        editing.value = false
        keyboard?.hide()
        next?.let { focusManager.moveFocus(it) }
    }

    Column(modifier) {
        Text(label, color = TextDim, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            // Read-only while idle.
            readOnly = !editing.value,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (password) KeyboardType.Password else keyboardType,
                imeAction = imeAction,
            ),
            keyboardActions = KeyboardActions(
                onDone = { stopTyping(FocusDirection.Next) },
                onNext = { stopTyping(FocusDirection.Next) },
            ),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(selnovanCyan),
            modifier = Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
                .onPreviewKeyEvent { event ->
                    val key = event.key
                    val down = event.type == KeyEventType.KeyDown
                    val ok = key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter
                    when {
                        // Idle: OK opens the editor on key up.
                        !editing.value && ok -> {
                            // KeyDown is consumed but ignored, so only the release starts editing.
                            // Once editing, OK keys are no longer intercepted and reach the text
                            // field.
                            if (event.type == KeyEventType.KeyUp) editing.value = true
                            true
                        }
                        // Up/Down move focus; while editing they also close the IME.
                        down && (key == Key.DirectionUp || key == Key.DirectionDown) -> {
                            if (editing.value) {
                                stopTyping(if (key == Key.DirectionUp) FocusDirection.Up else FocusDirection.Down)
                            } else {
                                focusManager.moveFocus(if (key == Key.DirectionUp) FocusDirection.Up else FocusDirection.Down)
                            }
                            true
                        }
                        // Back while editing closes the keyboard on key up.
                        editing.value && key == Key.Back -> {
                            if (event.type == KeyEventType.KeyUp) stopTyping()
                            true
                        }
                        else -> false
                    }
                }
                // A tap starts editing.
                .pointerInput(Unit) { detectTapGestures(onTap = { editing.value = true }) }
                .onFocusChanged { focused.value = it.isFocused }
                .clip(shape)
                .background(Panel)
                .border(
                    if (focused.value || editing.value) 2.dp else 1.dp,
                    if (focused.value || editing.value) selnovanCyan else Color.White.copy(alpha = 0.15f),
                    shape,
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
        )
    }
}
