package com.selnovan.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.selnovan.engine.AppConfig
import com.selnovan.engine.BufferMode
import com.selnovan.engine.DecoderMode
import com.selnovan.engine.StreamFormat
import com.selnovan.player.AppController
import com.selnovan.player.CatalogState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ===================== Playback =====================

private fun playbackNextLead(
    picker: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
    config: AppConfig,
    controller: AppController,
) = picker(
    "nextlead",
    "Start the next episode",
    listOf(0, 15, 30, 45, 60).map { s ->
        Choice(s.toString(), if (s == 0) "At the very end" else "$s seconds before the end")
    },
    config.nextEpisodeLeadSec.toString(),
    null,
) { id -> controller.updateConfig { it.copy(nextEpisodeLeadSec = id.toInt()) } }

/**
 * Choice ids are passed to DecoderMode.valueOf, so each one must match an enum name exactly or the
 * update throws.
 */
private fun playbackDecoder(
    picker: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
    config: AppConfig,
    controller: AppController,
) = picker(
    "decoder",
    "Decoder",
    listOf(
        Choice("HARDWARE", "Hardware (recommended)", "Uses the device's video chip"),
        Choice("SOFTWARE", "Software", "Slower and hotter, but works with odd streams"),
    ),
    config.decoder.name,
    "Changing this restarts the player",
) { id -> controller.updateConfig { it.copy(decoder = DecoderMode.valueOf(id)) } }

private fun playbackFormat(
    picker: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
    config: AppConfig,
    controller: AppController,
) = picker(
    "format",
    "Stream format",
    listOf(
        Choice("HLS", "HLS (.m3u8)", "Works with most providers"),
        Choice("TS", "Transport stream (.ts)", "Direct stream, a little lighter"),
    ),
    config.streamFormat.name,
    null,
) { id -> controller.updateConfig { it.copy(streamFormat = StreamFormat.valueOf(id)) } }

/**
 * The choices are built from BufferMode.entries, so every id parses back, and a new mode shows up
 * without changes here.
 */
private fun playbackBuffer(
    picker: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
    config: AppConfig,
    controller: AppController,
) = picker(
    "buffer",
    "Buffer",
    BufferMode.entries.map { mode -> Choice(mode.name, bufferLabel(mode), bufferNote(mode)) },
    config.bufferMode.name,
    "Changing this restarts the player",
) { id -> controller.updateConfig { it.copy(bufferMode = BufferMode.valueOf(id)) } }

// ===================== Live TV =====================

@Composable
private fun LiveSection(
    controller: AppController,
    config: AppConfig,
    showBlocked: Boolean,
    setShowBlocked: (Boolean) -> Unit,
    req: (String) -> FocusRequester,
    onOpen: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
) {
    val profile = controller.profile
    // While the blocked list is open it replaces the whole section, and the early return keeps the
    // other rows from being drawn underneath it. Closing it only flips the flag back.
    if (showBlocked) {
        BlockedList(controller, req) {
            setShowBlocked(false)
        }
        return
    }

    GroupLabel("Channel guide")
    ToggleRow(
        "Show what's on now",
        config.guideEnabled,
        onChange = { v -> controller.updateConfig { it.copy(guideEnabled = v) } },
        modifier = Modifier.focusRequester(req("guide")),
        note = "Asks your provider for the current and next programme. Off = fewer requests.",
    )

    GroupLabel("Channel list")
    // `when` is used as an expression here, so it must cover every CatalogState; a new state needs
    // its own branch to compile.
    val status = when (val cs = controller.catalogState) {
        is CatalogState.Ready -> {
            val n = "${cs.catalog.channels.size} channels"
            // The pattern follows the clock setting. The same load time shows as "13:05" or "1:05
            // PM".
            val t = SimpleDateFormat(if (config.clock24) "HH:mm" else "h:mm a", Locale.getDefault())
                .format(Date(cs.loadedAtMs))
            "$n, loaded $t"
        }
        is CatalogState.Loading -> cs.text
        is CatalogState.Error -> cs.message
        CatalogState.Idle -> "Not loaded yet"
    }
    InfoRow("Status", status)
    // An id of 0 stores refreshHours = 0, shown as manual-only refresh. All ids come from the
    // listed integers, so toInt cannot fail.
    ValueRow(
        "Refresh automatically",
        refreshLabel(config.refreshHours),
        onOpen = {
            onOpen("refresh", "Refresh the channel list", listOf(0, 6, 12, 24).map { h ->
                Choice(h.toString(), if (h == 0) "Only when I say so" else "Every $h hours")
            }, config.refreshHours.toString(), null) { id -> controller.updateConfig { it.copy(refreshHours = id.toInt()) } }
        },
        modifier = Modifier.focusRequester(req("refresh")),
    )
    // ensureCatalog is called with true, and the toast shows whether or not a reload actually
    // happens.
    SettingRow(
        "Refresh now",
        onPress = { controller.ensureCatalog(true); controller.toast("Refreshing the channel list") },
        modifier = Modifier.focusRequester(req("refreshnow")),
        note = "Skipped if it was refreshed in the last 10 minutes",
    )

    GroupLabel("Filters for ${profile?.name ?: "this profile"}")
    val b = profile?.blocks
    if (profile?.isKids == true) {
        InfoRow("Adult channels", "Always hidden (kids profile)")
    } else {
        // Turning the filter on writes the block straight to the profile. Turning it off never
        // clears hideAdult here; it hands off to setAdultGate("unlock").
        ToggleRow(
            "Hide adult channels",
            b?.hideAdult ?: true,
            onChange = { v ->
                if (v) controller.updateBlocks { it.copy(hideAdult = true) }
                else controller.setAdultGate("unlock")
            },
            modifier = Modifier.focusRequester(req("adult")),
            note = "Showing them needs a PIN" + if (controller.config.adultPinIsDefault) " (the default one, 7878, until you change it)" else "",
        )
        SettingRow(
            "Adult-channels PIN",
            onPress = { controller.setAdultGate("verifyChange") },
            modifier = Modifier.focusRequester(req("adultpin")),
            note = if (controller.config.adultPinIsDefault) "Still the default. Press OK to choose your own." else "Press OK to change it",
        )
    }
    ToggleRow(
        "Hide empty slots and dividers",
        b?.hidePlaceholders ?: true,
        onChange = { v -> controller.updateBlocks { it.copy(hidePlaceholders = v) } },
        modifier = Modifier.focusRequester(req("placeholders")),
        note = "Pay-per-view placeholders and \"-----\" separator channels",
    )
    // This is the total over all three lists. For example, 2 categories, 1 country and 4 channels
    // show as "7".
    val nBlocked = (b?.blockedCategories?.size ?: 0) + (b?.blockedCountries?.size ?: 0) + (b?.blockedChannels?.size ?: 0)
    ValueRow(
        "Blocked items",
        "$nBlocked",
        onOpen = { setShowBlocked(true) },
        modifier = Modifier.focusRequester(req("blocked")),
        note = "Hold OK on a channel, category or country in Live TV to block it",
    )
}
