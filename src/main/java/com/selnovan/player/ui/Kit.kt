package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.selnovan.engine.PinLock
import kotlinx.coroutines.delay

/** The state of a list being fetched. */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ok<out T>(val value: T) : Load<T>
    data class Err(val message: String) : Load<Nothing>
}

/** A focusable row: title, a dim line under it, a value at the right, optional slots; OK and long OK. */
@Composable
fun SettingRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    selected: Boolean = false,
    danger: Boolean = false,
    value: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier
            .fillMaxWidth()
            .dpadClick(onLongClick?.let { { if (enabled) it() } }) { if (enabled) onClick() }
            .onFocusChanged { focused = it.isFocused }
            .focusable(enabled)
            .clip(shape)
            .background(if (focused) PanelHi else Color.Transparent)
            .border(1.dp, if (focused) SelnovanCyan else Color.Transparent, shape)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.let { it(); Spacer(Modifier.width(12.dp)) }
        Column(Modifier.weight(1f)) {
            Text(
                title, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                color = when {
                    danger -> Danger
                    !enabled -> TextDim
                    selected -> SelnovanCyan
                    else -> Color.White
                },
            )
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = TextDim, fontSize = 12.sp, maxLines = 3)
        }
        value?.let {
            Text(it, color = if (focused) Color.White else SelnovanCyan, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.padding(start = 12.dp))
        }
        trailing?.let { Spacer(Modifier.width(12.dp)); CompositionLocalProvider(LocalContentColor provides Color.White) { it() } }
    }
}

/** A row that shows its current value; OK opens a choice. */
@Composable
fun ValueRow(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = SettingRow(title, modifier, subtitle, value = value, enabled = enabled, onClick = onClick)

/** An on/off row; OK flips it. */
@Composable
fun ToggleRow(
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) = SettingRow(title, modifier, subtitle, value = if (checked) "On" else "Off", onClick = { onChange(!checked) })

/** A read-only label and value. */
@Composable
fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(label, color = TextDim, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** A small capital header over a group of rows. */
@Composable
fun GroupLabel(text: String) {
    Text(text.uppercase(), color = TextDim, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 6.dp))
}

/** A dim paragraph between rows. */
@Composable
fun NoteText(text: String) {
    Text(text, color = TextDim, fontSize = 12.sp, lineHeight = 17.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
}

/** A dim status line for an empty or loading list. */
@Composable
fun Note(text: String) {
    Text(text, color = TextDim, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
}

/** A focusable paragraph, so the D-pad can scroll over long text. */
@Composable
fun ReadRow(title: String, body: String, modifier: Modifier = Modifier) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }.focusable().clip(shape)
            .border(1.dp, if (focused) SelnovanCyan else Color.Transparent, shape)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(body, color = TextDim, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/** A modal list of choices; the current one is marked and focused. Back dismisses. */
@Composable
fun ChoiceDialog(
    title: String,
    choices: List<Choice>,
    selectedId: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    subtitle: String? = null,
    footnote: String? = null,
    dismissAfterSelect: Boolean = true,
) {
    val first = remember { FocusRequester() }
    val focusIndex = choices.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    BackHandler(onBack = onDismiss)
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(520.dp).heightIn(max = 460.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF0B0F16))
                .border(1.dp, Color.White.copy(0.12f), RoundedCornerShape(16.dp))
                .trapFocus().verticalScroll(rememberScrollState()).padding(vertical = 18.dp),
        ) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.padding(horizontal = 16.dp))
            subtitle?.let { NoteText(it) }
            Spacer(Modifier.height(8.dp))
            choices.forEachIndexed { i, c ->
                SettingRow(
                    c.label, if (i == focusIndex) Modifier.focusRequester(first) else Modifier,
                    subtitle = c.note, selected = c.id == selectedId,
                ) {
                    onPick(c.id)
                    if (dismissAfterSelect) onDismiss()
                }
            }
            footnote?.let { NoteText(it) }
        }
    }
}

/**
 * Full-screen 4-digit PIN entry (number keys or the pad). [onSubmit] returns null when the PIN is
 * accepted, else the error to show; entry is blocked while [lockedSeconds] is above 0. Back cancels.
 */
@Composable
fun PinPad(
    title: String,
    subtitle: String? = null,
    lockedSeconds: (() -> Int)? = null,
    onCancel: () -> Unit,
    onSubmit: (String) -> String?,
) {
    var entry by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(submitted) }
    SideEffect { submitted = null }
    var locked by remember { mutableIntStateOf(lockedSeconds?.invoke() ?: 0) }
    val first = remember { FocusRequester() }
    BackHandler(onBack = onCancel)
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    LaunchedEffect(locked > 0) {
        while (locked > 0) { delay(1000); locked = lockedSeconds?.invoke() ?: 0 }
    }
    fun type(d: String) {
        locked = lockedSeconds?.invoke() ?: 0
        if (locked > 0) return
        entry = (entry + d).take(PinLock.PIN_LENGTH)
        if (entry.length == PinLock.PIN_LENGTH) {
            error = onSubmit(entry)
            submitted = error
            entry = ""
            locked = lockedSeconds?.invoke() ?: 0
        }
    }
    Box(
        Modifier.fillMaxSize().background(Color(0xF2000000)).onPreviewKeyEvent { ev ->
            val d = digitOf(ev.key)
            if (d != null && ev.type == KeyEventType.KeyDown) type(d)
            d != null
        },
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.trapFocus(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(subtitle ?: "Use the number keys or move to a number and press OK", color = TextDim,
                fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            Row(Modifier.padding(vertical = 18.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                repeat(PinLock.PIN_LENGTH) { i ->
                    Box(Modifier.size(16.dp).clip(CircleShape)
                        .background(if (i < entry.length) SelnovanCyan else Color.White.copy(alpha = 0.18f)))
                }
            }
            val status = if (locked > 0) "Too many wrong tries. Wait $locked seconds." else error
            Text(status ?: "", color = Danger, fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp))
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("Cancel", "0", "Delete"))
                .forEach { row ->
                    Row(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { k ->
                            FocusButton(k, Modifier.width(96.dp).then(if (k == "1") Modifier.focusRequester(first) else Modifier)) {
                                when (k) {
                                    "Cancel" -> onCancel()
                                    "Delete" -> entry = entry.dropLast(1)
                                    else -> type(k)
                                }
                            }
                        }
                    }
                }
        }
    }
}

/** The message of the entry just submitted, for the pad that its dialog shows next when the submit changes the step. */
private var submitted: String? = null

private fun digitOf(k: Key): String? = when (k) {
    Key.Zero, Key.NumPad0 -> "0"; Key.One, Key.NumPad1 -> "1"; Key.Two, Key.NumPad2 -> "2"
    Key.Three, Key.NumPad3 -> "3"; Key.Four, Key.NumPad4 -> "4"; Key.Five, Key.NumPad5 -> "5"
    Key.Six, Key.NumPad6 -> "6"; Key.Seven, Key.NumPad7 -> "7"; Key.Eight, Key.NumPad8 -> "8"
    Key.Nine, Key.NumPad9 -> "9"; else -> null
}

/** [text] drawn as a QR code, black on white, [size] wide. */
@Composable
fun QrCode(text: String, size: Dp, modifier: Modifier = Modifier) {
    val bits = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(modifier.size(size).background(Color.White)) {
        val cell = this.size.width / bits.width
        for (y in 0 until bits.height) for (x in 0 until bits.width) {
            if (bits[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
