/*
 * Shows the first-run welcome: a logo, a prompt and two buttons that hand off to the controller to
 * open setup or to skip, with a device panel below them. The panel reports whether its form is
 * open through a callback, and while it is open the logo, text and buttons are left out so the
 * form shows alone. Focus is put on the add-source button once, when the screen first appears.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.player.AppController

/** First run with no source: add an online source, or skip to an empty profile. */
@Composable
fun LocalWelcomeScreen(ctrl: AppController) {
    val first = remember { FocusRequester() }
    // While a device form is open, it is all that shows.
    var formOpen by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once per entry into composition; runCatching keeps a failed
    // requestFocus, such as one made before the requester is attached, from throwing out of the
    // effect.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.width(680.dp).padding(vertical = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (!formOpen) {
                SelnovanLogo(size = 44.dp)
                Spacer(Modifier.height(18.dp))
                Text("Welcome", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text(
                    "Add an online source to watch TV, movies and series, or skip and add one later in Settings.",
                    color = textDim, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp, bottom = 18.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Only this button carries the requester, so it is the one that takes initial
                    // focus; true is passed to openSetup as it stands.
                    FocusButton("Add an online source", Modifier.focusRequester(first)) { ctrl.openSetup(true) }
                    // Skip only calls the controller; no state held here changes.
                    FocusButton("Skip") { ctrl.skipWelcome() }
                }
            }
            // A device added here enters the first profile on My Media (AppController.addLocalSource).
            AddDevicePanel(ctrl, {}) { formOpen = it }
        }
    }
}
