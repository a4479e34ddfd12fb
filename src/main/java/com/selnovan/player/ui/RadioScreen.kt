/*
 * Builds the radio tab and the radio now-playing bar. RadioScreen holds all tab state with
 * remember and decides what the right pane shows: the language picker, a country or genre list, or
 * a station list, with a long-press action menu on top. GroupList and StationList fetch on the IO
 * dispatcher inside produceState and turn the result into Loading, Ok or Err. A reload counter is
 * part of every load's keys, so bumping it after a retry or a language change forces a fresh
 * fetch. NowPlayingBar registers a player listener for each radio stream to show the current track
 * line, and removes it when the stream changes.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import com.selnovan.engine.ContentLanguages
import com.selnovan.engine.RadioBrowser
import com.selnovan.engine.RadioGroup
import com.selnovan.engine.RadioStation
import com.selnovan.player.AppController
import com.selnovan.player.PlayStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Radio tab: a left category list and a station list for the chosen
 * category, country or genre.
 */
@Composable
fun RadioScreen(ctrl: AppController) {
    // The tab opens on POPULAR. Picking any section in the side panel also clears the picked group
    // and closes the language picker.
    var section by remember { mutableStateOf(RadioSection.POPULAR) }
    // Null = no country / genre picked yet; else its stations are listed.
    var group by remember { mutableStateOf<RadioGroup?>(null) }
    // query is the text being typed, while submitted only changes when Search is pressed.
    // StationList keys its load on submitted, so typing alone never starts a fetch.
    var query by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf("") }
    // Only changes to this number matter, because it is a produceState key. For example, Try again
    // moves it from 0 to 1, which restarts the current list's load.
    var reload by remember { mutableIntStateOf(0) }
    // This is the station whose action menu is open; null hides the menu.
    var menuFor by remember { mutableStateOf<RadioStation?>(null) }
    // Ask for languages until they have been chosen once.
    var showLangs by remember { mutableStateOf(!ctrl.config.languagesAsked) }
    // This is read on every composition and passed as a load key, so choosing other languages
    // restarts the list that is shown.
    val langs = ctrl.config.radioLanguages

    // Back is handled only while a country or genre is open, and it returns to the group list.
    // With the language picker shown or no group picked, Back is left to outer handlers.
    BackHandler(enabled = group != null && !showLangs) { group = null }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier
                    .width(280.dp)
                    .fillMaxHeight()
                    .background(sidePanel)
                    .padding(top = 12.dp),
            ) {
                Text(
                    "RADIO",
                    color = textDim,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.4.sp,
                    modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                )
                // The subtitle shows the chosen languages only when config says they apply to
                // radio; otherwise it shows a fixed text.
                SettingRow(
                    "Languages",
                    subtitle = languageSummary(ctrl.config.languages).let {
                        if (ctrl.config.languagesRadio) it else "Everything (not used for Radio)"
                    },
                ) { showLangs = true }
                // One row is shown for each RadioSection entry, in declaration order.
                RadioSection.entries.forEach { sec ->
                    SettingRow(sec.label, subtitle = sec.note) {
                        section = sec
                        group = null
                        showLangs = false
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Order matters here. The language picker wins over everything. Countries or
                // Genres without a picked group show GroupList. Every other case, including a
                // picked group, shows stations.
                when {
                    // Closing the picker bumps reload, so the lists fetch again even when the
                    // language set itself is unchanged.
                    showLangs -> LanguagePicker(ctrl, "radio") {
                        showLangs = false
                        reload++
                    }
                    (section == RadioSection.COUNTRIES || section == RadioSection.GENRES) &&
                        group == null -> GroupList(
                        countries = section == RadioSection.COUNTRIES,
                        langs = langs,
                        reload = reload,
                        onRetry = { reload++ },
                        onPick = { group = it },
                    )
                    else -> StationList(
                        ctrl = ctrl,
                        section = section,
                        group = group,
                        langs = langs,
                        query = query,
                        submitted = submitted,
                        reload = reload,
                        onQuery = { query = it },
                        onSubmit = { submitted = query },
                        onRetry = { reload++ },
                        onMenu = { menuFor = it },
                    )
                }
            }
        }
    }
    // The menu is composed after the layout column. It tests favourite status by id, so a station
    // from any list matches its saved favourite.
    menuFor?.let { st ->
        val isFav = ctrl.config.radioFavorites.any { it.id == st.id }
        ActionMenu(
            title = st.name,
            subtitle = listOfNotNull(
                st.country.ifBlank { null },
                st.tags.firstOrNull(),
            ).joinToString("  -  "),
            actions = listOf(
                (if (isFav) "Remove from favorites" else "Add to favorites") to
                    { ctrl.toggleRadioFavorite(st) },
            ),
            onDismiss = { menuFor = null },
        )
    }
}

@Composable
private fun GroupList(
    countries: Boolean,
    langs: Set<String>,
    reload: Int,
    onRetry: () -> Unit,
    onPick: (RadioGroup) -> Unit,
) {
    // This restarts when countries, langs or reload change. Setting Loading first keeps the old
    // list from showing during the new fetch.
    val load = produceState<Load<List<RadioGroup>>>(Load.Loading, countries, langs, reload) {
        value = Load.Loading
        value = try {
            Load.Ok(withContext(Dispatchers.IO) { loadGroups(countries, langs) })
        } catch (e: CancellationException) {
            // A load left behind by a newer one must not overwrite its state.
            throw e
        } catch (e: Exception) {
            // An exception without a message still gets readable text.
            Load.Err(e.message ?: "Could not load the list.")
        }
    }.value
    when (val s = load) {
        Load.Loading -> Note("Loading...")
        is Load.Err -> ErrorWithRetry(s.message, onRetry)
        is Load.Ok -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
            // Group keys serve as LazyColumn item keys and must be unique within the list.
            items(s.value, key = { it.key }) { g -> GroupRow(g, onPick) }
        }
    }
}

@Composable
private fun StationList(
    ctrl: AppController,
    section: RadioSection,
    group: RadioGroup?,
    langs: Set<String>,
    query: String,
    submitted: String,
    reload: Int,
    onQuery: (String) -> Unit,
    onSubmit: () -> Unit,
    onRetry: () -> Unit,
    onMenu: (RadioStation) -> Unit,
) {
    // Favourites come straight from config. The FAVORITES section returns them without any I/O,
    // and every row uses them to mark saved stations.
    val favs = ctrl.config.radioFavorites
    // The load is keyed on group?.key rather than the group object, and on submitted rather than
    // query.
    val load = produceState<Load<List<RadioStation>>>(
        Load.Loading, section, group?.key, langs, submitted, reload,
    ) {
        value = Load.Loading
        value = try {
            val r = when (section) {
                RadioSection.FAVORITES -> favs
                RadioSection.POPULAR -> withContext(Dispatchers.IO) { popularStations(langs) }
                RadioSection.COUNTRIES -> withContext(Dispatchers.IO) { countryStations(group) }
                RadioSection.GENRES -> withContext(Dispatchers.IO) { genreStations(langs, group) }
                // A blank submitted term gives an empty list without a network call, which shows
                // the "Type a name" note.
                RadioSection.SEARCH ->
                    if (submitted.isBlank()) emptyList()
                    else withContext(Dispatchers.IO) { searchStations(submitted) }
            }
            Load.Ok(r)
        } catch (e: CancellationException) {
            // A load left behind by a newer one must not overwrite its state.
            throw e
        } catch (e: Exception) {
            Load.Err(e.message ?: "Could not load the stations.")
        }
    }.value
    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
        Text(
            group?.label ?: section.label,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(start = 10.dp, top = 8.dp, bottom = 4.dp),
        )
        // The search box appears only in SEARCH. onSubmit copies query into submitted, and that
        // starts the search load.
        if (section == RadioSection.SEARCH) {
            Row(
                Modifier.padding(start = 10.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                TextInput(
                    "Station name",
                    query,
                    onQuery,
                    Modifier.width(420.dp),
                    imeAction = ImeAction.Search,
                )
                // The Search button is disabled while the query is blank.
                FocusButton("Search", enabled = query.isNotBlank(), onClick = onSubmit)
            }
        }
        when (val s = load) {
            Load.Loading -> Note("Loading...")
            is Load.Err -> ErrorWithRetry(s.message, onRetry)
            is Load.Ok -> {
                // The empty-state note sits above the LazyColumn, which is still composed with no
                // items.
                if (s.value.isEmpty()) {
                    Note(
                        when (section) {
                            RadioSection.FAVORITES -> "No favorite stations yet. Hold OK on a station to add it."
                            RadioSection.SEARCH ->
                                if (submitted.isBlank()) "Type a name and press Search."
                                else "No station found for \"$submitted\"."
                            else -> "No stations here."
                        },
                    )
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Station ids serve as item keys, so they too must be unique in one result
                    // list.
                    items(s.value, key = { it.id }) { st ->
                        StationRow(st, favs, ctrl, onMenu)
                    }
                }
            }
        }
    }
}

/** Countries (only those of the chosen languages, when some are chosen) or genres. */
private fun loadGroups(countries: Boolean, langs: Set<String>): List<RadioGroup> =
    if (!countries) RadioBrowser.genres()
    else RadioBrowser.countries().filter { langs.isEmpty() || it.key in ContentLanguages.countriesOf(langs) }

/** A country or genre with its station count; OK lists its stations. */
@Composable
private fun GroupRow(g: RadioGroup, onPick: (RadioGroup) -> Unit) {
    // The group's station count is shown as the row's trailing value.
    SettingRow(g.label, value = "${g.count}") { onPick(g) }
}

/** A station: OK plays it, hold OK opens its menu; favourites are marked. */
@Composable
private fun StationRow(st: RadioStation, favs: List<RadioStation>, ctrl: AppController, onMenu: (RadioStation) -> Unit) {
    // The subtitle joins country and comma-joined tags with "  -  " and drops blank parts. For
    // example, a blank country with tags pop and rock gives "pop, rock". selected marks favourites
    // by id, and a plain click plays the station.
    SettingRow(
        st.name,
        subtitle = listOfNotNull(st.country.ifBlank { null }, st.tags.joinToString(", ").ifBlank { null }).joinToString("  -  "),
        selected = favs.any { it.id == st.id },
        leading = { StationLogo(st.logoUrl) },
        onLongClick = { onMenu(st) },
    ) { ctrl.playRadio(st) }
}

/** Station logo with a music-note fallback, in a fixed-size box. */
@Composable
internal fun StationLogo(url: String?, size: Int = 40) {
    // size is in dp, and the box is clipped to rounded corners over a panel background.
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(6.dp)).background(panelHi),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            RetryImage(url = url, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
        } else {
            // The fallback note's font is half the box size: 40 gives 20.sp, and 56 gives 28.sp.
            Text("♪", color = textDim, fontSize = (size / 2).sp)
        }
    }
}

/**
 * An error text with a retry button. Both callers pass a retry that bumps reload.
 */
@Composable
private fun ErrorWithRetry(message: String, onRetry: () -> Unit) {
    Column(Modifier.padding(24.dp)) {
        Text(message, color = danger, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        FocusButton("Try again", onClick = onRetry)
    }
}

/**
 * Bottom player bar while a radio stream plays: logo, station, the
 * now-playing line from the player's metadata, sleep timer and Stop.
 * Shows nothing for other playback.
 */
@Composable
fun NowPlayingBar(ctrl: AppController) {
    // Nothing is composed while nothing plays or the playing item's kind is not "radio".
    val vod = ctrl.playback.vod ?: return
    if (vod.kind != "radio") return
    // This is remembered per vod.key, so switching station clears the old track line to null.
    val nowPlaying = remember(vod.key) { mutableStateOf<String?>(null) }
    // The effect is keyed on vod.key, so each stream gets its own listener, which is removed when
    // the stream changes or the bar leaves composition.
    DisposableEffect(vod.key) {
        val player = ctrl.playback.player
        val listener = object : Player.Listener {
            override fun onMediaMetadataChanged(metadata: MediaMetadata) {
                // Artist and title are trimmed, blank parts are dropped, and the rest is joined
                // with " - ". Artist "A" with an empty title gives "A"; if both are empty the
                // result is null, which shows "Live radio".
                nowPlaying.value = run {
                    val title = metadata.title?.toString()?.trim().orEmpty()
                    val artist = metadata.artist?.toString()?.trim()
                    listOfNotNull(artist, title.ifEmpty { null })
                        .filter { it.isNotEmpty() }
                        .joinToString(" - ")
                        .ifEmpty { null }
                }
            }
        }
        player.addListener(listener)
        // Read the metadata the player already has.
        nowPlaying.value = run {
            val md = player.mediaMetadata
            val title = md.title?.toString()?.trim().orEmpty()
            val artist = md.artist?.toString()?.trim()
            listOfNotNull(artist, title.ifEmpty { null })
                .filter { it.isNotEmpty() }
                .joinToString(" - ")
                .ifEmpty { null }
        }
        onDispose { player.removeListener(listener) }
    }
    val status = ctrl.playback.status
    // The sleep picker flag is not keyed on the stream, so it survives station changes while the
    // bar stays composed.
    val showSleepPicker = remember { mutableStateOf(false) }
    if (showSleepPicker.value) {
        SleepTimerDialog(ctrl) { showSleepPicker.value = false }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF0B1220))
            .padding(horizontal = 24.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StationLogo(vod.posterUrl, size = 56)
        Column(Modifier.weight(1f)) {
            Text(
                vod.title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                when {
                    // Priority is: Connecting, then the failure text in the danger colour, then
                    // the now-playing line or "Live radio".
                    status == PlayStatus.Connecting -> "Connecting..."
                    status is PlayStatus.Failed -> status.text
                    else -> nowPlaying.value ?: "Live radio"
                },
                color = if (status is PlayStatus.Failed) danger else selnovanCyan,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // When sleepLeftText gives null, the button reads "Sleep timer"; otherwise it shows the
        // remaining time.
        FocusButton(ctrl.sleepLeftText()?.let { "Sleep: $it" } ?: "Sleep timer") {
            showSleepPicker.value = true
        }
        FocusButton("Stop") { ctrl.playback.stop() }
    }
}
