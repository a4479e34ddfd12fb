/*
 * Shows a two-level menu: a top list naming the current size, color and background, then the
 * options for whichever one was picked. The step state picks which ChoiceDialog is shown. A pick
 * in a sub-menu writes the config through controller.updateConfig at once, and dismissing a
 * sub-menu returns to the top list. Option ids come from SubtitleLook's tables, so stored values
 * match what SubtitleLook.apply looks up.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selnovan.player.AppController

/** Menu-driven subtitle look editor. */
@Composable
fun SubtitleStyleDialog(controller: AppController, onClose: () -> Unit) {
    val cfg = controller.config
    // null: top menu; otherwise "size", "color" or "bg"
    var step by remember { mutableStateOf<String?>(null) }

    // Any step other than null, "size" or "color" shows the background list. Size options use the
    // list index as a string id, which is turned back into an Int on pick.
    when (step) {
        // onDismiss closes the editor only while step is still null. A dismissal that follows a
        // pick therefore opens the chosen sub-menu instead of closing everything.
        null -> ChoiceDialog(
            title = "Subtitle style",
            choices = listOf(
                Choice("size", "Text size: ${SubtitleLook.sizeLabel(cfg.subtitleSize)}"),
                Choice("color", "Text color: ${SubtitleLook.colorLabel(cfg.subtitleColor)}"),
                Choice("bg", "Background: ${SubtitleLook.bgLabel(cfg.subtitleBg)}")
            ),
            selectedId = "size",
            onPick = { step = it },
            onDismiss = { if (step == null) onClose() },
            subtitle = "Pick what to change",
            dismissAfterSelect = true
        )
        "size" -> ChoiceDialog(
            title = "Text size",
            choices = SubtitleLook.sizes.mapIndexed { i, (label, _) -> Choice(i.toString(), label) },
            selectedId = cfg.subtitleSize.toString(),
            onPick = { sel -> controller.updateConfig { it.copy(subtitleSize = sel.toInt()) } },
            onDismiss = { step = null },
            dismissAfterSelect = false
        )
        "color" -> ChoiceDialog(
            title = "Text color",
            choices = SubtitleLook.colors.map { (key, v) -> Choice(key, v.first) },
            selectedId = cfg.subtitleColor,
            onPick = { sel -> controller.updateConfig { it.copy(subtitleColor = sel) } },
            onDismiss = { step = null },
            dismissAfterSelect = false
        )
        else -> ChoiceDialog(
            title = "Background",
            choices = SubtitleLook.backgrounds.map { (key, label) -> Choice(key, label) },
            selectedId = cfg.subtitleBg,
            onPick = { sel -> controller.updateConfig { it.copy(subtitleBg = sel) } },
            onDismiss = { step = null },
            dismissAfterSelect = false
        )
    }
}
