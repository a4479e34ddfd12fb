package com.selnovan.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import com.selnovan.engine.AppConfig
import com.selnovan.engine.BrowseStart
import com.selnovan.engine.BufferMode
import com.selnovan.player.AppController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun AboutSection(
    controller: AppController,
    focus: (String) -> FocusRequester,
    askPick: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
) {
    val ctx = LocalContext.current
    // getPackageInfo can throw and versionName can be null; both cases show "?". Kept in remember
    // so the lookup runs once per composition entry.
    val version = remember {
        runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "?"
    }
    GroupLabel("Selnovan")
    InfoRow("Version", version)
    InfoRow("Providers", controller.config.providers.size.toString())
    InfoRow("Profiles", controller.config.profiles.size.toString())

    // Update rows are only shown while the server is on.
    if (controller.serverOn) {
        GroupLabel("Updates")
        val checked = controller.config.lastUpdateCheckMs
        SettingRow(
            title = "Check for updates",
            modifier = Modifier.focusRequester(focus("updatecheck")),
            note = if (checked == 0L) "Not checked yet"
            else "Last checked " + SimpleDateFormat(
                if (controller.config.clock24) "d MMM HH:mm" else "d MMM h:mm a", Locale.getDefault()
            ).format(Date(checked)),
            onClick = { controller.checkForUpdate(true) },
        )
        ToggleRow(
            title = "Check automatically",
            note = "Looks quietly for a new version when the app opens. You are only asked if there is one.",
            checked = controller.config.autoUpdate,
            onChange = { v -> controller.updateConfig { it.copy(autoUpdate = v) } },
            modifier = Modifier.focusRequester(focus("updateauto")),
        )
    }

    GroupLabel("Network")
    SettingRow(
        title = "Speed test",
        note = "Measures the internet speed of this device and says what it is good for",
        onClick = { controller.setSpeedTestOpen(true) },
        modifier = Modifier.focusRequester(focus("speedtest")),
    )

    GroupLabel("Storage")
    val cacheDir = ctx.cacheDir
    var cacheTick by remember { mutableStateOf(0) }
    // cacheTick is the remember key, so bumping it after a clear makes both sizes be walked again.
    // This counts every file under cacheDir, not only the picture cache.
    val pictureBytes = remember(cacheTick) {
        cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }
    // List caches live under files/cache.
    val listCacheBytes = remember(cacheTick) {
        java.io.File(ctx.filesDir, "cache").walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }
    // Decimal megabytes, rounded: 12_400_000 bytes shows "12 MB".
    InfoRow("Saved pictures (max 500 MB)", "%.0f MB".format(pictureBytes / 1_000_000.0))
    InfoRow("Saved channel and movie lists", "%.0f MB".format(listCacheBytes / 1_000_000.0))
    SettingRow(
        title = "Clear saved pictures",
        note = "They download again when needed. Your settings and lists stay.",
        onClick = {
            val loader = coil3.SingletonImageLoader.get(ctx)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
            cacheTick++
            controller.toast("Saved pictures cleared")
        },
        modifier = Modifier.focusRequester(focus("clearpics")),
    )

    GroupLabel("Reset")
    SettingRow(
        title = "Restore default settings",
        note = "Sounds, playback and display go back to normal. " +
            "Providers, profiles and favourites stay.",
        danger = true,
        onClick = {
            askPick(
                "reset",
                "Restore default settings?",
                listOf(Choice("no", "Keep my settings"), Choice("yes", "Yes, restore defaults")),
                "no",
                null,
            ) { k ->
                if (k == "yes") {
                    // Builds a fresh AppConfig, so every field not passed here, including
                    // autoUpdate, clock24 and lastUpdateCheckMs, takes its constructor default.
                    controller.updateConfig { c ->
                        AppConfig(
                            providers = c.providers,
                            profiles = c.profiles,
                            combineProviders = c.combineProviders,
                        )
                    }
                    controller.toast("Settings restored")
                }
            }
        },
        modifier = Modifier.focusRequester(focus("reset")),
    )
}

// Labels

private fun browseLabel(b: BrowseStart) = when (b) {
    BrowseStart.FAVORITES -> "Favorites"
    BrowseStart.COUNTRY -> "Countries"
    BrowseStart.TYPE -> "Types"
}

/**
 * Any value other than 1 or 2, including 0 or negatives, reads "High".
 */
private fun volumeLabel(v: Int) = when (v) { 1 -> "Low"; 2 -> "Medium"; else -> "High" }

private fun bufferLabel(b: BufferMode) = when (b) {
    BufferMode.FAST -> "Fast start"
    BufferMode.BALANCED -> "Balanced"
    BufferMode.STABLE -> "Stable"
}

private fun bufferNote(b: BufferMode) = when (b) {
    BufferMode.FAST -> "Starts quickly, may stutter on a weak connection"
    BufferMode.BALANCED -> "A good mix (recommended)"
    BufferMode.STABLE -> "Starts a little slower, fewer stutters"
}

/**
 * Values other than 0, 24 and 72 fall through to hours, so 12 reads "Every 12 hours" and 48 reads
 * "Every 48 hours".
 */
private fun refreshLabel(h: Int) = when (h) {
    0 -> "Only when I ask"
    24 -> "Every day"
    72 -> "Every 3 days"
    else -> "Every $h hours"
}
