/*
 * Binds one podcast to the onOpen callback so a tap passes exactly that podcast to it.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Podcast

internal class PodcastOpenAction(
    private val onOpen: Function1<Podcast, Unit>,
    private val podcast: Podcast
) : Function0<Unit> {
    override operator fun invoke() {
        onOpen.invoke(podcast)
    }
}
