package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.ContentLanguages
import com.selnovan.player.AppController

/*
 * Language picker. An empty selection means "show everything".
 */

/** A place in the app that can be narrowed by language. */
private class Src(val id: String, val name: String, val on: Boolean)

@Composable
fun LanguagePicker(
    ctrl: AppController,
    /** Where this picker was opened from: "general", "radio", "podcasts", "iptv" or "books". */
    source: String,
    onDone: () -> Unit,
) {
    val config = ctrl.config
    val checked = config.languages
    // Asked once, on the very first picker the person ever completes. After that,
    // picking for one feature never quietly turns the others on or off.
    val askScopes = !config.languagesAsked

    /**
     * Live TV counts as present when at least one provider is enabled.
     */
    val iptv = config.providers.any { it.enabled }
    val avail = buildList {
        if (iptv) add(Src("iptv", "Live TV, Movies and Series", config.languagesIptv))
        if (config.radio) add(Src("radio", "Radio", config.languagesRadio))
        if (config.podcasts) add(Src("podcasts", "Podcasts", config.languagesPodcasts))
        if (config.audiobooks) add(Src("books", "Audiobooks", config.languagesBooks))
    }
    /**
     * A snapshot from this composition. Later toggles take effect only after a recomposition.
     */
    val on = avail.filter { it.on }.map { it.id }.toSet()

    var asking by remember { mutableStateOf(false) }
    // Everything except where this picker was opened from.
    val others = avail.filter { it.id != source }

    fun finish() {
        // Marked before the checks below, but askScopes was read earlier, so the one-time question
        // can still appear on this call.
        ctrl.markLanguagesAsked()
        // Choosing languages from a product's own picker turns that product's narrowing on.
        if (checked.isNotEmpty() && source != "general" && source !in on) applyScopes(ctrl, on + source)
        // With nothing checked, the question is skipped, since "show everything" has nothing to
        // narrow.
        if (askScopes && checked.isNotEmpty() && others.isNotEmpty()) {
            asking = true
        } else onDone()
    }

    // Registered but disabled, so the system back button keeps its usual behaviour.
    BackHandler(enabled = false) {
        ctrl.markLanguagesAsked()
        onDone()
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
        Text(
            "Which languages do you understand?",
            color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(start = 10.dp, top = 8.dp),
        )
        Text(
            "Pick one or more. Lists then show only what fits, so they stay short. Pick nothing, or " +
                "switch on Show everything, to see it all. You can change this any time.",
            color = textDim, fontSize = 13.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(start = 10.dp, end = 20.dp, top = 4.dp, bottom = 6.dp),
        )
        LazyColumn(Modifier.fillMaxSize()) {
            item("done") {
                FocusButton(
                    "Done",
                    Modifier.padding(start = 10.dp, bottom = 6.dp),
                ) { finish() }
            }
            item("all") {
                ToggleRow(
                    "Show everything", checked.isEmpty(), onChange = { on ->
                        if (on) ctrl.setLanguages(emptySet())
                    }, subtitle = "No narrowing: every country and language",
                )
            }
            items(ContentLanguages.all, key = { it.key }) { lang ->
                ToggleRow(
                    lang.label, lang.key in checked, onChange = { on ->
                        ctrl.setLanguages(if (on) checked + lang.key else checked - lang.key)
                    },
                )
            }
            if (avail.isNotEmpty()) {
                item("scope") {
                    Column {
                        GroupLabel("Use these languages for")
                        for (a in avail) {
                            ToggleRow(
                                a.name, a.on, onChange = { v ->
                                    applyScopes(ctrl, if (v) on + a.id else on - a.id)
                                }, subtitle = when (a.id) {
                                    "podcasts" -> "Popular shows and categories (a search still finds everything)"
                                    "books" -> "Newest books in those languages (a search still finds everything)"
                                    "iptv" -> "Only the countries and languages that fit; your favourites always stay"
                                    else -> "Country list, popular stations and genres"
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // Offered once, for the other places that are on.
    if (asking) {
        // With Radio and Podcasts left over, this reads "Radio and Podcasts".
        val names = others.joinToString(" and ") { it.name }
        ActionMenu(
            title = "Use these languages for $names too?",
            subtitle = "They can be narrowed the same way. You can change this later on this page.",
            actions = listOf(
                // The opened place is added because `on` was read before finish() changed it.
                "Yes, use them for $names too" to {
                    applyScopes(ctrl, on + source + others.map { it.id })
                    asking = false; onDone()
                },
                "No, only for this" to {
                    // "general" is not a scope id, so adding it as the source changes nothing.
                    // Every other place is switched off.
                    applyScopes(ctrl, (on + source) - others.map { it.id }.toSet())
                    asking = false; onDone()
                },
            ),
            onDismiss = { asking = false; onDone() },
        )
    }
}

/** Writes all the language scopes at once. */
private fun applyScopes(controller: AppController, on: Set<String>) {
    controller.setLanguageScopes(
        radio = "radio" in on, podcasts = "podcasts" in on,
        iptv = "iptv" in on, books = "books" in on,
    )
}

/** Comma-separated language names, or "Everything" when none are picked. */
fun languageSummary(keys: Set<String>): String {
    val names = ContentLanguages.labels(keys)
    return if (names.isEmpty()) "Everything" else names.joinToString(", ")
}
