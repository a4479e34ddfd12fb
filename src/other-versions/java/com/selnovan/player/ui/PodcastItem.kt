/*
 * Draws the lazy-list row for the podcast at a given index: its title, marked when a show with the
 * same id is in followed, its author as subtitle when not blank, and its cover as composable
 * content. Tapping calls onOpen with that podcast through a remembered PodcastOpenAction. Scope
 * and index change bits decide whether the row can be skipped.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selnovan.engine.Podcast

class PodcastItem(
    private val items: List<Podcast>,
    private val followed: List<Podcast>,
    private val onOpen: Function1<Podcast, Unit>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, i: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var i2: Int
        if ((i and 6) == 0) {
            i2 = (if (composer.changed(lazyItemScope)) 4 else 2) or i
        } else {
            i2 = i
        }
        if ((i and 48) == 0) {
            i2 = i2 or (if (composer.changed(index)) 32 else 16)
        }
        if (!composer.shouldExecute((i2 and 147) != 146, i2 and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(802480018, i2, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        // items and followed are the lists given at construction; an index beyond items throws.
        val podcast = this.items[index]
        composer.startReplaceGroup(-1625813769)
        sourceInformation(composer, "CN(p)*158@9090L23,159@9141L13,155@8876L278:PodcastScreen.kt#ei4nzm")
        // Followed shows are marked with a leading asterisk
        val str = if (this.followed.any { it.id == podcast.id }) "* " else ""
        // Followed status is matched by id; for example a title News becomes "* News" when
        // followed and stays "News" otherwise.
        val str2 = str + podcast.title
        // A blank or whitespace-only author yields null, so no subtitle is passed.
        val truncatedString = if (podcast.author.isNotBlank()) podcast.author else null
        val rememberComposableLambda = rememberComposableLambda(1125757369, true, PodcastCoverContent(podcast), composer, 54)
        sourceInformationMarkerStart(composer, 1610130595, "CC(remember):PodcastScreen.kt#9igjgp")
        // The handler is rebuilt when onOpen changes or the podcast is a different instance;
        // changedInstance compares by identity, so an equal but new Podcast object still triggers
        // a rebuild.
        val changed = composer.changed(this.onOpen) or composer.changedInstance(podcast)
        var value = composer.rememberedValue()
        if (changed || value == Composer.Empty) {
            value = PodcastOpenAction(this.onOpen, podcast)
            composer.updateRememberedValue(value)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = value as () -> Unit
        sourceInformationMarkerEnd(composer)
        SettingRow(str2, null, truncatedString, false, false, null, rememberComposableLambda, onClick, composer, 1572864, 58)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
