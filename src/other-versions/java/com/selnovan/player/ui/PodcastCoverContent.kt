/*
 * Composable content that draws one podcast's cover from its artworkUrl; PodcastItem wraps it with
 * rememberComposableLambda and passes it to SettingRow as the row's cover content.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selnovan.engine.Podcast

internal class PodcastCoverContent(private val podcast: Podcast) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, i: Int) {
        sourceInformation(composer, "C158@9092L19:PodcastScreen.kt#ei4nzm")
        // A value of 2 in i and 3 is the only one that lets the composer skip drawing; any other
        // value, such as 0 or 3, forces Cover to run.
        if (!composer.shouldExecute((i and 3) != 2, i and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1125757369, i, -1, "com.selnovan.player.ui.ShowList.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PodcastScreen.kt:158)")
        }
        Cover(podcast.artworkUrl, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
