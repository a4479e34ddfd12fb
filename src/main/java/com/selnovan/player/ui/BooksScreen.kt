/*
 * Shows the audiobook browser: a fixed left panel of shortcuts and a right panel that shows, in
 * priority order, the language picker, one opened book's episode list, or the book list of the
 * chosen section. BooksScreen owns all navigation state and passes it down. BookList loads its
 * books with produceState, keyed on section, languages, committed search text and a retry counter,
 * so changing any of them restarts the load. The retry counter is shared: closing the picker, the
 * error button and the episode list's retry all increment it to force a fresh fetch.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.Audiobook
import com.selnovan.player.AppController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ------------------------------------------------------------------ Livres

/** Livres audio : le catalogue se charge en direct ; ce qu'on garde
 *  part dans « Mes livres ». */
@Composable
fun BooksScreen(ctrl: AppController) {
    var section by remember { mutableStateOf(BookSection.POPULAR) }
    var opened by remember { mutableStateOf<Audiobook?>(null) }
    var query by remember { mutableStateOf("") }
    // Only searched feeds the loader; query holds the typed text and is copied into searched when
    // Search is pressed, so typing alone sends no request.
    var searched by remember { mutableStateOf("") }
    // Its value means nothing in itself; it is only incremented so that a changed key reruns a
    // load.
    var retry by remember { mutableIntStateOf(0) }
    // Les langues se demandent une fois : le raccourci « Langues » sert
    // ensuite à les changer.
    var askLanguages by remember { mutableStateOf(!ctrl.config.languagesAsked) }
    val langs = ctrl.config.bookLanguages

    // Retour : ferme d'abord le livre ouvert.
    BackHandler(enabled = opened != null && !askLanguages) { opened = null }

    Row(Modifier.fillMaxSize()) {
        // --- panneau de gauche : les raccourcis
        Column(
            Modifier.width(280.dp).fillMaxHeight().background(sidePanel).padding(top = 12.dp),
        ) {
            Text(
                "AUDIOBOOKS",
                Modifier.padding(start = 16.dp, bottom = 8.dp),
                color = textDim,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.4.sp,
            )
            SettingRow(
                "Languages",
                subtitle = languageSummary(ctrl.config.languages).let {
                    // When languages are not applied to books, the subtitle ignores the summary
                    // and says everything is shown.
                    if (!ctrl.config.languagesBooks) "Everything (not used for Audiobooks)" else it
                },
                onClick = { askLanguages = true },
            )
            // Choosing a section also closes any open book and the picker, since both take
            // priority over the list on the right.
            for (s in BookSection.entries) {
                SettingRow(s.label, subtitle = s.note, onClick = {
                    section = s
                    opened = null
                    askLanguages = false
                })
            }
        }

        // --- panneau de droite
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Copied into a local val so the book != null branch can smart-cast it; a delegated
            // var cannot be smart-cast.
            val book = opened
            when {
                // The picker wins over an open book; when it closes, retry is bumped so the list
                // reloads with the possibly changed languages.
                askLanguages -> LanguagePicker(ctrl, "books") { askLanguages = false; retry++ }
                // following is found by matching this book's id against the saved books, and the
                // episode list reloads on the same shared retry counter.
                book != null -> FeedEpisodeList(
                    ctrl,
                    book.asFeed(),
                    "audiobook",
                    following = ctrl.config.books.any { it.id == book.id },
                    followText = "Save to My books",
                    unfollowText = "Saved  -  press to remove",
                    reload = retry,
                    onToggleFollow = { ctrl.toggleBook(book) },
                    onRetry = { retry++ },
                )

                else -> BookList(ctrl, section, langs, query, searched, retry,
                    onQuery = { query = it }, onSearch = { searched = query },
                    onRetry = { retry++ }, onOpen = { opened = it })
            }
        }
    }
}

@Composable
private fun BookList(
    ctrl: AppController,
    section: BookSection,
    langs: Set<String>,
    query: String,
    searched: String,
    retry: Int,
    onQuery: (String) -> Unit,
    onSearch: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (Audiobook) -> Unit,
) {
    // « Mes livres » vit dans la configuration.
    val shelf = ctrl.config.books
    // Any change to these keys restarts the producer and cancels the running load; shelf is not a
    // key, so the saved list is read when a load starts.
    val books by produceState<Load<List<Audiobook>>>(Load.Loading, section, langs, searched, retry) {
        // produceState keeps its previous value across key changes, so without this reset the old
        // list would stay on screen during the new load.
        value = Load.Loading
        value = try {
            Load.Ok(
                when (section) {
                    // The shelf comes straight from the config, with no I/O.
                    BookSection.SHELF -> shelf
                    // A blank committed search returns an empty list without a request, which
                    // selects the "Type a title" hint below.
                    BookSection.SEARCH -> if (searched.isBlank()) emptyList() else withContext(Dispatchers.IO) { SearchBooks(searched)() }
                    BookSection.POPULAR -> withContext(Dispatchers.IO) { PopularBooks(langs)() }
                    BookSection.NEWEST -> withContext(Dispatchers.IO) { NewestBooks(langs)() }
                },
            )
        } catch (e: CancellationException) {
            // A load left behind by a newer one must not overwrite its state.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes an error state, with a generic text when the exception has
            // no message.
            Load.Err(e.message ?: "Could not load the books.")
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
        Text(section.label, Modifier.padding(start = 10.dp, top = 8.dp, bottom = 4.dp),
            color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)

        // Champ de recherche.
        if (section == BookSection.SEARCH) {
            Row(
                Modifier.padding(start = 10.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                TextInput("Title or author", query, onQuery, Modifier.width(420.dp),
                    imeAction = ImeAction.Search)
                // Disabled on blank text; pressing it copies query into searched, which is a load
                // key and so starts the search.
                FocusButton("Search", enabled = query.isNotBlank(), onClick = onSearch)
            }
        }

        when (val loaded = books) {
            Load.Loading -> Note("Loading...")
            is Load.Err -> Column(Modifier.padding(24.dp)) {
                Text(loaded.message, color = danger, fontSize = 14.sp)
                // Try again bumps retry, a load key, so the producer runs again.
                FocusButton("Try again", onClick = onRetry, modifier = Modifier.padding(top = 12.dp))
            }

            is Load.Ok -> {
                val list = loaded.value
                // The empty note sits above the LazyColumn, which is still composed with no rows.
                if (list.isEmpty()) Note(
                    when (section) {
                        BookSection.SHELF -> "No saved books yet. Open a book and choose Save to My books."
                        BookSection.SEARCH -> if (searched.isBlank()) "Type a title or an author and press Search."
                        else "No book found for \"$searched\"."
                        else -> "No books here."
                    },
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    // Les langues réduisent la liste : on le dit.
                    if (langs.isNotEmpty() && section != BookSection.SHELF &&
                        section != BookSection.SEARCH && list.size < 25
                    ) {
                        item(key = "few") {
                            NoteText(
                                "The free library has only ${list.size} book" +
                                    "${if (list.size == 1) "" else "s"} in your language" +
                                    "${if (langs.size == 1) "" else "s"}. Search finds every book, " +
                                    "or choose Languages > Show everything.",
                            )
                        }
                    }
                    // Book ids are the lazy keys, so they must be unique within a list, because
                    // LazyColumn rejects duplicate keys. ShelfItemContent returns the row content,
                    // which is invoked here with this item scope and the index.
                    items(list.size, key = { list[it].id }) { ShelfItemContent(list, shelf, onOpen)(this, it) }
                }
            }
        }
    }
}
