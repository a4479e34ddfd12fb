package com.selnovan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.LocalSource
import com.selnovan.player.AppController

/**
 * "My Media" — the files on your home network. Layout: a sidebar of your added
 * devices + "Add a device", and the main pane shows the selected device's folders,
 * or the add form.
 */
@Composable
fun MediaScreen(ctrl: AppController) {
    val p = ctrl.profile ?: return
    // This check runs before any state is remembered, so a kids profile never reaches the add
    // form.
    if (p.isKids) { Note("Files on the home network are not available on a kids profile."); return }
    val sources: List<LocalSource> = ctrl.config.localSources
    var adding by remember { mutableStateOf(false) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    // The open context menu's title, subtitle and labelled actions. Null means no menu.
    var menu by remember { mutableStateOf<Triple<String, String, List<Pair<String, () -> Unit>>>?>(null) }
    val firstItem = remember { FocusRequester() }
    // Keyed on emptiness so it reruns when the last device goes, opening the add form. It never
    // closes the form itself.
    LaunchedEffect(sources.isEmpty()) { if (sources.isEmpty()) adding = true }

    // An explicit pick wins. If it is unset or no longer in the list, fall back to the first
    // device, except while the add form is open.
    val selected = sources.firstOrNull { it.id == selectedId } ?: if (!adding) sources.firstOrNull() else null

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // ── Sidebar ────────────────────────────────────────────────────────
        Column(Modifier.width(280.dp).fillMaxHeight().background(sidePanel).padding(top = 12.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("MY MEDIA", color = textDim, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp,
                modifier = Modifier.padding(start = 16.dp, bottom = 8.dp))
            // Only the first device row carries firstItem. The remove callback clears selectedId,
            // so the pane falls back to the first device left.
            sources.forEachIndexed { i, src ->
                SettingRow(src.name,
                    if (i == 0) Modifier.focusRequester(firstItem) else Modifier,
                    describe(src),
                    onSelect = { selectedId = src.id; adding = false },
                    onMenu = { menu = Triple(src.name, describe(src), listOf("Remove this device" to { removeDevice(ctrl, src) { selectedId = null } })) })
            }
            SettingRow("Add a device", subtitle = "NAS, PC or phone", onSelect = { adding = true; selectedId = null })
        }

        // ── Main pane ─────────────────────────────────────────────────────────────
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            // The add form takes priority over any selection, and is all that shows when there are
            // no devices.
            if (selected != null && !adding) FolderBrowser(ctrl, selected)
            else AddDevicePanel(ctrl, {
                // Show the device the form hands back.
                selectedId = it.id; adding = false
            })
        }
    }

    menu?.let { (t, s, items) -> ActionMenu(t, s, items) { menu = null } }
}
