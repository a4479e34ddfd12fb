/*
 * Draws the app background, shows one full-screen view chosen from the controller's current
 * screen, and stacks optional overlays and a toast above it. The root Box owns the whole focus
 * tree. When focus leaves the tree, it is pulled back after a delay. D-pad presses on the bare
 * root are sent on into the content, and Back keys go to the activity's dispatcher. AppController
 * supplies all the state read here. The only writes back are finishing the splash, closing the
 * speed test and clearing the toast message.
 */
package com.selnovan.player.ui

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.player.AppController
import com.selnovan.player.Screen
import com.selnovan.player.Tab
import kotlinx.coroutines.delay

// ── Root: background + screen router + modal overlays ──

@Composable
fun SelnovanRoot(ctrl: AppController) {
    // Remembered so the same requester stays attached to the root Box across recompositions.
    val rootFocus = remember { FocusRequester() }
    val focusMgr = LocalFocusManager.current
    // This can be null when no owner is provided; Back is then left unconsumed and passes on.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    // rootHasFocus: the root Box itself is focused.
    // contentHasFocus: focus is somewhere inside the root's subtree (root included).
    var rootHasFocus by remember { mutableStateOf(false) }
    var contentHasFocus by remember { mutableStateOf(false) }
    // When focus has left the tree, reclaim it for the root after a short delay; on the
    // home tab, then move it on into the content.
    LaunchedEffect(contentHasFocus) {
        // The effect is keyed on contentHasFocus, so any focus change cancels a pending run and
        // starts a new one.
        if (contentHasFocus) return@LaunchedEffect
        delay(250)
        if (contentHasFocus) return@LaunchedEffect
        // runCatching keeps a failing focus request, such as one made before the requester is
        // attached, from crashing the effect.
        runCatching { rootFocus.requestFocus() }
        // Only the home tab of the main screen gets the extra push into content; elsewhere focus
        // stays on the root until a key press moves it.
        if (ctrl.screen != Screen.Main || ctrl.tab != Tab.HOME) return@LaunchedEffect
        delay(100)
        runCatching { focusMgr.moveFocus(FocusDirection.Enter) }
    }
    Box(
        Modifier.fillMaxSize().selnovanBackground()
            .focusRequester(rootFocus)
            .onFocusChanged { contentHasFocus = it.hasFocus; rootHasFocus = it.isFocused }
            // While the root itself holds focus, a D-pad or Enter press only moves focus into
            // the content and is consumed here.
            .onPreviewKeyEvent { ev ->
                val dpad = ev.key == Key.DirectionDown || ev.key == Key.DirectionUp ||
                    ev.key == Key.DirectionLeft || ev.key == Key.DirectionRight ||
                    ev.key == Key.DirectionCenter || ev.key == Key.Enter
                // Only KeyDown is handled, so the matching KeyUp falls through to the normal
                // handlers.
                if (rootHasFocus && dpad && ev.type == KeyEventType.KeyDown) {
                    // Enter moves focus into the first child; if nothing can be entered, it falls
                    // back to the next focusable item.
                    if (!focusMgr.moveFocus(FocusDirection.Enter)) focusMgr.moveFocus(FocusDirection.Next)
                    true
                } else false
            }
            // Forward Back to the activity's dispatcher on key down; consume it only when a
            // dispatcher exists.
            .onKeyEvent { ev ->
                if (ev.key == Key.Back) {
                    if (ev.type == KeyEventType.KeyDown) backDispatcher?.onBackPressed()
                    // Both down and up events are consumed when a dispatcher exists, so a stray
                    // Back KeyUp is not handled elsewhere.
                    backDispatcher != null
                } else false
            }
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Exactly one screen is composed at a time; the subtype's data is passed straight into it.
        when (val s = ctrl.screen) {
            Screen.Splash -> SplashScreen { ctrl.finishSplash() }
            Screen.LocalWelcome -> LocalWelcomeScreen(ctrl)
            is Screen.Setup -> SetupScreen(ctrl, s.firstRun)
            Screen.ProfilePicker -> ProfilesScreen(ctrl)
            Screen.Main -> MainShell(ctrl)
            is Screen.Player -> PlayerScreen(ctrl, s.channels, s.index)
            is Screen.Watch -> WatchScreen(ctrl, s.targets, s.index, s.startMs)
            is Screen.Pictures -> PictureScreen(ctrl, s.items, s.index)
        }

        // The overlays are drawn after the screen and in this order, so each later one sits above
        // the earlier ones inside the Box.
        ctrl.screensaver?.let { ScreensaverOverlay(it, ctrl.config.clock24) }
        ctrl.sync?.let { SyncScreen(ctrl, it) }
        ctrl.lock?.let { LockOverlay(ctrl, it) }
        // Called on every composition; UpdateOverlay decides for itself whether to show anything.
        UpdateOverlay(ctrl)
        if (ctrl.speedTestOpen) SpeedTestDialog { ctrl.speedTestOpen = false }
        ctrl.serverGate?.let { g ->
            when (g) {
                AppController.ServerGate.NeedsInvite -> InviteGate(ctrl)
                is AppController.ServerGate.Blocked -> BlockedGate(g.message)
            }
        }

        // transient toast
        ctrl.message?.let { msg ->
            LaunchedEffect(msg) { delay(3500); if (ctrl.message == msg) ctrl.message = null }
            // The timer is keyed on msg, so a new message restarts it. Clearing happens only if
            // the same text is still shown. For example, if A appears at 0 s and B at 2 s, A's
            // timer is cancelled and B clears at 5.5 s.
            Box(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xE6101722))
                    .padding(horizontal = 22.dp, vertical = 12.dp),
            ) { Text(msg, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
