/*
 * Renders one episode row of a lazy list: it takes the episode at the index, builds its watch
 * target and reads saved progress for that target's key from the profile. It also wires a context
 * menu and a play action to the controller. The menu holds a single toggle that clears progress
 * when the episode is finished and otherwise marks it watched.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnovan.engine.Episode
import com.selnovan.engine.Profile
import com.selnovan.engine.VodItem
import com.selnovan.player.AppController
import com.selnovan.player.WatchTarget
import com.selnovan.player.episodeLabel

private class EpisodeItemContent(
    private val items: List<Episode>,
    private val profile: Profile,
    private val item: VodItem,
    private val ctrl: AppController,
    private val targets: List<WatchTarget>,
    private val poster: String?,
    private val menu: MutableState<Triple<String, String, List<Pair<String, () -> Unit>>>?>,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ep = items[index]
        val target = episodeTarget(item, poster, ep)
        val saved = profile.progressFor(target.key)
        // A finished episode shows a full bar whatever fraction is stored, and no saved progress
        // gives a null fraction. Play hands the controller the whole target list plus this
        // episode's position in it, matched by key; indexOfFirst gives -1 when no key matches.
        EpisodeRow(
            e = ep,
            fraction = saved?.let { if (it.finished) 1f else it.fraction },
            finished = saved != null && saved.finished,
            onMenu =
                {
                    setEpisodeMenu(
                        menu,
                        Triple(
                            "${episodeLabel(ep.season, ep.number)}  ${ep.title}",
                            item.title,
                            listOf(
                                if (saved != null && saved.finished) {
                                    "Mark as not watched" to {
                                        ctrl.updateProfile { it.withoutProgress(target.key) }
                                    }
                                } else {
                                    "Mark as watched" to
                                        {
                                            // Passes the same value twice: the duration times
                                            // 1000. A null duration falls back to 40 minutes, so
                                            // 2400 × 1000 gives 2,400,000.
                                            val secs = ((ep.durationSecs ?: (40 * 60)).toLong()) * 1000
                                            ctrl.saveProgress(target, secs, secs)
                                        }
                                },
                            ),
                        ),
                    )
                },
            onPlay = { ctrl.watch(targets, targets.indexOfFirst { it.key == target.key }) },
        )
    }
}
