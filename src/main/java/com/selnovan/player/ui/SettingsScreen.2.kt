package com.selnovan.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.selnovan.engine.AppConfig
import com.selnovan.engine.BrowseStart
import com.selnovan.engine.StartScreen
import com.selnovan.player.AppController
import com.selnovan.player.NavSounds

/** The general settings: languages, start screen, browse start, display, screensaver and sounds. */
@Composable
private fun GeneralSection(
    controller: AppController, config: AppConfig,
    focusRequesters: (String) -> FocusRequester,
    choicePicker: (key: String, title: String, choices: List<Choice>, current: String,
                   info: String?, onPick: (String) -> Unit) -> Unit,
) {
    GroupLabel("Languages")
    val fFilters = remember(controller) { { controller.setLanguageOverlay("general") } }
    SettingRow("My languages", value = languageSummary(config.languages) +
        "   -   narrows Live TV, Movies, Series, Radio and Podcasts to what you understand",
        onClick = fFilters)

    GroupLabel("Start")
    val fSpecific = Modifier.focusRequester(focusRequesters("start"))
    // The "HOME" id is turned back with StartScreen.valueOf, so it must match a StartScreen
    // constant name or picking it throws. The label shows "Home" for every start screen except
    // LIVE_TV.
    ValueRow("Open the app on",
        if (config.startScreen == StartScreen.LIVE_TV) "Live TV" else "Home", modifier = fSpecific,
        onClick = remember(choicePicker, config, controller) { { choicePicker(
            "start", "Open the app on", listOf(
                Choice("HOME", "Home"),
                Choice(StartScreen.LIVE_TV.name, "Live TV", "Skips Home and goes straight to the channels")),
            config.startScreen.name, null) { id ->
                controller.updateConfig { it.copy(startScreen = StartScreen.valueOf(id)) } } } })
    // This row appears only when at least one provider exists. The check reads controller.config,
    // not the config parameter.
    if (controller.config.providers.isNotEmpty()) {
        val fBrowse = Modifier.focusRequester(focusRequesters("browse"))
        ValueRow("Live TV starts with",
            browseLabel(config.browseStart), modifier = fBrowse,
            onClick = remember(choicePicker, config, controller) { { choicePicker(
                "browse", "Live TV starts with",
                BrowseStart.entries.map { Choice(it.name, browseLabel(it)) },
                config.browseStart.name, null) { id ->
                    controller.updateConfig { it.copy(browseStart = BrowseStart.valueOf(id)) } } } })
    }

    GroupLabel("Display")
    // Keyed only on controller, because the lambda captures no config value.
    ToggleRow("24-hour clock", config.clock24,
        remember(controller) { { v: Boolean -> controller.updateConfig { it.copy(clock24 = v) } } },
        Modifier.focusRequester(focusRequesters("clock")),
        info = "Off shows 3:45 PM instead of 15:45")
    // Any value of 0 or below shows "Off". Each choice id is the minute count as a string, parsed
    // back with toInt, so 0 stores "Off".
    ValueRow("Screensaver",
        if (config.screensaverMin <= 0) "Off" else "after ${config.screensaverMin} min",
        modifier = Modifier.focusRequester(focusRequesters("saver")),
        onClick = remember(choicePicker, config, controller) { { choicePicker(
            "saver", "Screensaver",
            listOf(0, 5, 10, 20, 30).map { m ->
                Choice(m.toString(), if (m == 0) "Off" else "After $m minutes of doing nothing",
                    info = if (m == 5) "Free space and landscape pictures, with the clock. Only while nothing is playing." else null) },
            config.screensaverMin.toString(), null) { id ->
                controller.updateConfig { it.copy(screensaverMin = id.toInt()) } } } })
    // Any source other than "space" or "landscapes" shows the same label as "both".
    val sSource = config.screensaverSource
    ValueRow("Screensaver pictures",
        when (sSource) { "space" -> "Space"; "landscapes" -> "Landscapes"; else -> "Space and landscapes" },
        modifier = Modifier.focusRequester(focusRequesters("saversrc")),
        enabled = config.screensaverMin > 0,
        onClick = remember(choicePicker, config, controller) { { choicePicker(
            "saversrc", "Screensaver pictures", listOf(
                Choice("both", "Space and landscapes"),
                Choice("space", "Space (NASA picture of the day)"),
                Choice("landscapes", "Landscapes (Wikimedia featured photos)")),
            config.screensaverSource, null) { id -> controller.updateConfig { it.copy(screensaverSource = id) } } } })

    GroupLabel("Sounds")
    val sOn = config.navSounds
    ToggleRow("Navigation sounds", sOn,
        remember(controller) { { v: Boolean -> controller.updateConfig { it.copy(navSounds = v) } } },
        Modifier.focusRequester(focusRequesters("blips")),
        info = "A soft blip when you move around with the remote")
    val fVol = Modifier.focusRequester(focusRequesters("blipvol"))
    val sVolLabel = volumeLabel(config.navSoundVolume)
    // Levels run from 1 to 3. The row is disabled while navigation sounds are off.
    ValueRow("Blip volume", sVolLabel, modifier = fVol, enabled = sOn,
        // Choosing a level PLAYS it: you hear the volume you are picking.
        onClick = remember(choicePicker, config, controller) { { choicePicker(
            "blipvol", "Blip volume", listOf(1, 2, 3).map { v -> Choice(v.toString(), volumeLabel(v)) },
            config.navSoundVolume.toString(),
            "Choosing one plays it") { id ->
                val v = id.toInt()
                // The level is stored first, then played.
                controller.updateConfig { it.copy(navSoundVolume = v) }
                NavSounds.select(v) } } })

}
