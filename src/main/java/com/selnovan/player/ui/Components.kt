/*
 * Compose building blocks for a D-pad driven player screen: a video surface hosting a media3
 * PlayerView, a modal action menu, and a selectable text cell for picker lists. VideoSurface
 * rebinds the controller's current player and reapplies subtitle styling from its config whenever
 * it updates. ActionMenu uses trapFocus on its panel and a BackHandler, so focus and BACK stay
 * inside the menu while it is shown. Each menu action calls onDismiss first and then the action
 * itself.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.selnovan.player.AppController

/** Groups the children for focus and cancels any focus move that would leave the group. */
fun Modifier.trapFocus(): Modifier = focusGroup().focusProperties { exit = { FocusRequester.Cancel } }

/**
 * When playerVersion changes, key throws away the old AndroidView, whose onRelease detaches its
 * player, and the factory builds a fresh PlayerView. Otherwise update rebinds ctrl.playback.player
 * and calls SubtitleLook.apply with ctrl.config each time it runs.
 */
@Composable
fun VideoSurface(ctrl: AppController, modifier: Modifier = Modifier) {
    // A new player instance gets a freshly created view.
    key(ctrl.playback.playerVersion) {
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    // The built-in controller is off and the view can never take focus, so D-pad
                    // keys reach the Compose UI instead of the PlayerView.
                    useController = false
                    isFocusable = false
                    isFocusableInTouchMode = false
                    // Keeps the display awake for as long as this view is attached and shown.
                    keepScreenOn = true
                    player = ctrl.playback.player
                }
            },
            update = {
                it.player = ctrl.playback.player
                SubtitleLook.apply(it, ctrl.config)
            },
            onRelease = { it.player = null },
            modifier = modifier
        )
    }
}

/** A translucent full-screen action menu. Picking an action dismisses the menu and then runs it.
 *  Auto-focuses the first item and traps the D-pad so it can't leak to the content behind it. */
@Composable
fun ActionMenu(title: String, subtitle: String? = null, actions: List<Pair<String, () -> Unit>>, onDismiss: () -> Unit) {
    // Bound only to the button at index 0. If actions is empty, nothing carries it, and the
    // runCatching around requestFocus stops that failure from escaping the effect.
    val firstFocus = remember { FocusRequester() }
    // BACK dismisses the menu.
    BackHandler(onBack = onDismiss)
    // Focus the first action once shown so the D-pad can reach it (we trap focus below).
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    // The 0xCC alpha scrim fills the whole screen behind the centered panel.
    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000)),
        contentAlignment = Alignment.Center
    ) {
        // trapFocus sits on the panel column, so a D-pad move past the first or last button is
        // cancelled instead of reaching the content behind. The column scrolls once its content is
        // taller than 420dp.
        Column(
            Modifier.width(460.dp).heightIn(max = 420.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF0B0F16)).border(1.dp, Color.White.copy(0.12f), RoundedCornerShape(16.dp))
                .trapFocus()
                .verticalScroll(rememberScrollState()).padding(20.dp)
        ) {
            Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 2)
            subtitle?.let { Text(it, color = TextDim, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp)) }
            Spacer(Modifier.height(12.dp))
            actions.forEachIndexed { i, (lbl, onAct) ->
                val destructive = lbl.startsWith("Block")
                FocusButton(
                    lbl,
                    Modifier.fillMaxWidth().padding(bottom = 6.dp).then(if (i == 0) Modifier.focusRequester(firstFocus) else Modifier),
                    danger = destructive, onClick = {
                        onDismiss()
                        onAct()
                    }
                )
            }
            // Cancel always comes after the actions and only dismisses the menu.
            FocusButton("Cancel", Modifier.fillMaxWidth(), onClick = onDismiss)
        }
    }
}

/** A lightweight focusable/clickable text cell for picker menus (track / subtitle lists). */
@Composable
fun MenuText(text: String, selected: Boolean, modifier: Modifier = Modifier, starred: Boolean = false, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    // Mirrors whether this cell holds focus; it drives both the text color and the underline.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged is placed before focusable so that it observes this cell's own focus target.
    Column(modifier
        .dpadClick(onLongClick, onClick)
        .onFocusChanged { focused = it.isFocused }
        .focusable()
        .padding(horizontal = 2.dp, vertical = 4.dp), horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // The star and its 4dp gap are added only when starred, which pushes the label to the
            // right.
            if (starred) {
                androidx.compose.material3.Icon(Icons.Filled.Star, "Favorite", modifier = Modifier.size(12.dp), tint = com.selnovan.player.ui.SelnovanPink)
                Spacer(Modifier.width(4.dp))
            }
            // Focus wins over selection: a focused cell is white, an unfocused selected one is
            // cyan, and any other is half-transparent white. The weight rises from Bold to Black
            // when either state holds.
            Text(text, color = when {
                focused -> Color.White
                selected -> SelnovanCyan
                else -> Color.White.copy(0.5f)
            }, fontSize = 13.sp, fontWeight = if (focused || selected) FontWeight.Black else FontWeight.Bold, maxLines = 1)
        }
        // Cyan underline is the focus/selected indicator; it is always laid out and drawn
        // transparent when inactive.
        Box(Modifier.padding(top = 3.dp).size(20.dp, 2.dp).background(if (selected || focused) SelnovanCyan else Color.Transparent))
    }
}
