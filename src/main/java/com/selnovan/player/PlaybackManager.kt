package com.selnovan.player

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import com.selnovan.engine.BufferMode
import com.selnovan.engine.ChannelSource
import com.selnovan.engine.DecoderMode
import com.selnovan.engine.SortedChannel
import com.selnovan.engine.StreamFacts
import java.io.IOException

/** Owns the single ExoPlayer and what is playing on it. */
class PlaybackManager(private val app: SelnovanApp, private val ctrl: AppController) {

    var current by mutableStateOf<SortedChannel?>(null)
        private set
    var status by mutableStateOf<PlayStatus>(PlayStatus.Idle)
        private set

    /** The catch-up programme being watched, if any; it is set instead of [current]. */
    var vod by mutableStateOf<WatchTarget?>(null)
        private set

    /** Live stream facts from ExoPlayer — see [StreamFacts]. */
    var facts by mutableStateOf<StreamFacts?>(null)
        private set

    // --- diagnostics: how much trouble is the picture having? --------------------------------
    private var lastBitrate = 0L               // newest bandwidth estimate from ExoPlayer

    /** Which connection slot we are holding. One slot = one account provider — all of
     *  that account's mirrors share it. */
    private var held: String? = null

    /** Rebuilt on demand — see [player] — so a settings change that demands a different decoder
     *  can throw this one away and make a fresh one. */
    private var exo: ExoPlayer? = null

    /** Bumped each time [rebuildPlayer] throws the player away, so whoever holds the old one
     *  knows to pick up the new one. */
    var playerVersion by mutableIntStateOf(0)
        private set

    val player: ExoPlayer
        get() = exo ?: buildPlayer().also { exo = it }

    private fun buildPlayer(): ExoPlayer {
        val config = ctrl.config
        val ds = DefaultHttpDataSource.Factory()
            .setUserAgent("Selnovan/0.1 (Android TV)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)

        // The mode trades waiting at start against riding out a drop.
        val control = when (config.bufferMode) {
            // The arguments are min buffer, max buffer, buffer before start, and buffer after a
            // rebuffer. FAST starts after 1 s of data, or 2 s after a stall.
            BufferMode.FAST -> DefaultLoadControl.Builder()
                .setBufferDurationsMs(3_000, 10_000, 1_000, 2_000)
                .build()
            BufferMode.BALANCED -> DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 30_000, 2_500, 5_000)
                .build()
            BufferMode.STABLE -> DefaultLoadControl.Builder()
                .setBufferDurationsMs(30_000, 60_000, 5_000, 10_000)
                .build()
        }

        // Software mode ranks decoders so software-only ones come first; decoder fallback stays on.
        val selector = if (config.decoder == DecoderMode.SOFTWARE)
            // sortedBy is stable, so software and hardware decoders each keep the order
            // MediaCodecUtil returned.
            MediaCodecSelector { mime, secure, tunnel ->
                MediaCodecUtil.getDecoderInfos(mime, secure, tunnel)
                    .sortedBy { if (it.softwareOnly) 0 else 1 }
            }
        else MediaCodecSelector.DEFAULT
        val renderers = DefaultRenderersFactory(app)
            .setMediaCodecSelector(selector)
            .setEnableDecoderFallback(true)

        val player = ExoPlayer.Builder(app, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(RoutingDataSourceFactory(ds)).setLoadErrorHandlingPolicy(PatientLoadErrorPolicy()))
            .setLoadControl(control)
            .build()

        // --- diagnostics -----------------------------------------------------------------
        // These only observe what the player does anyway and write it to the log.
        player.addAnalyticsListener(object : AnalyticsListener {
            // Which decoder is decoding, and how long it took to start.
            override fun onVideoDecoderInitialized(
                eventTime: AnalyticsListener.EventTime, decoderName: String,
                initializedTimestampMs: Long, initializationDurationMs: Long,
            ) = SelnovanLog.log("decoder", "video decoder $decoderName ready in ${initializationDurationMs} ms")

            // Every read that fails — a dropped socket, a refused range request.
            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException, wasCanceled: Boolean,
            ) = SelnovanLog.error("LOADERR", "read problem (canceled=$wasCanceled) after ${loadEventInfo.loadDurationMs} ms, ${loadEventInfo.bytesLoaded} bytes", error)

            // Frames the renderer had to give up on.
            override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) =
                SelnovanLog.log("DROPPED", "$droppedFrames video frames in $elapsedMs ms")

            // The audio track ran dry.
            override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) =
                SelnovanLog.log("AUDIOGAP", "audio ran dry (${elapsedSinceLastFeedMs} ms since the last data)")

            // Kept only for the periodic summary line.
            override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
                lastBitrate = bitrateEstimate
                // Not logged per update; it goes into the 15-second summary below instead.
            }
        })

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // One line per state change.
                val s = when (state) {
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "ready"
                    Player.STATE_ENDED -> "ended"
                    Player.STATE_IDLE -> "idle"
                    else -> state.toString()
                }
                // Falls back to an empty name when nothing is selected.
                val item = vod?.title ?: current?.name ?: ""
                SelnovanLog.log("state", "$s  $item  buffered ${this@PlaybackManager.player.totalBufferedDuration / 1000}s")

                // Ready counts as playing for both a channel and a video.
                if (state == Player.STATE_READY && (current != null || vod != null)) {
                    // Ready ends the connect wait, so the pending timeout must not later mark this
                    // as Failed.
                    handler.removeCallbacks(connectTimeout)
                    status = PlayStatus.Playing
                }
                // A video that reached its end gives its slot back.
                if (state == Player.STATE_ENDED && vod != null) {
                    // A live channel that ends keeps its slot; only a video gives it back here.
                    giveBackSlot()
                }
            }
            // Picture size or tracks changed — read the stream facts again.
            override fun onVideoSizeChanged(videoSize: VideoSize) = refreshFacts()
            override fun onTracksChanged(tracks: Tracks) = refreshFacts()
            override fun onPlayerError(e: PlaybackException) {
                // Log the full error chain.
                val name = vod?.title ?: current?.name ?: "?"
                SelnovanLog.error("ERROR", "${e.errorCodeName} (${e.errorCode}) in $name at ${this@PlaybackManager.player.currentPosition} ms", e)
                status = PlayStatus.Failed(
                    if (vod?.kind == "radio") "This station is not working right now. Try another one."
                    else "Could not play this ${if (vod != null) "video" else "channel"} " +
                        "(${e.errorCodeName}). Press OK to try again."
                )
                giveBackSlot()                   // a failed attempt must never cost a slot
            }
        })
        return player
    }

    /**
     * Stop playback and release the current player; the next access to [player] builds a
     * fresh one, so settings fixed at build time (buffer mode, decoder) take effect.
     *
     * Playback is not resumed here — that is up to the caller.
     */
    fun rebuildPlayer() {
        stop()
        // stop() runs first because stopInternal reads the player getter; with exo already null it
        // would build a fresh player just to stop it.
        exo?.release()
        exo = null            // the getter builds the next one
        playerVersion++
    }

    /** Is this exact channel already being watched (or connecting)? */
    fun isActiveFor(ch: SortedChannel): Boolean =
        current?.key() == ch.key() &&
            (status is PlayStatus.Connecting || status is PlayStatus.Playing)

    /** Mute/unmute the audio. Volume, not pause: unmuting does not wait for a reconnect. */
    fun setMuted(muted: Boolean) {
        // Volume stays on the player across items until it is set again.
        player.volume = if (muted) 0f else 1f
    }

    /** Start a channel. Never a doubled connection — the slot logic guarantees that. */
    fun start(ch: SortedChannel) {
        // Only Connecting or Playing counts as active, so after a failure the same channel can be
        // started again.
        if (isActiveFor(ch)) return                      // the same channel never reconnects
        // The old slot is released before the new tryAcquire, so switching to another channel of
        // the same account can take that slot again.
        stopInternal()
        vod = null
        current = ch
        status = PlayStatus.Connecting
        facts = null

        // Try the primary source first, then the alternates, and take the first one whose
        // provider still has a free connection slot. The old channel's slot was released above.
        val source = (listOf(
            ChannelSource(ch.providerId, ch.streamId, ch.directUrl, ch.quality)
        ) + ch.alternates).firstOrNull { app.guard.tryAcquire(it.providerId) }
        // firstOrNull stops at the first tryAcquire that succeeds, so at most one slot is taken.
        // Null means every source's provider slot was busy.
        if (source == null) {
            status = PlayStatus.Failed("Another stream is already using this account's connection.")
            return
        }
        // Holds the provider whose slot was actually acquired, so giveBackSlot releases that one
        // and not the primary's.
        held = source.providerId

        // Play exactly the source just acquired — not the channel's primary pair, which
        // could stream from a different account than the slot held.
        val url = ctrl.streamUrl(
            ch.copy(
                directUrl = source.directUrl,
                providerId = source.providerId,
                streamId = source.streamId,
            )
        )
        // The slot acquired above is returned on this early exit.
        if (url == null) { status = PlayStatus.Failed("This channel has no address."); giveBackSlot(); return }

        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        // Removing before posting keeps at most one timeout pending, even when start is called
        // again quickly.
        handler.removeCallbacks(connectTimeout)
        connectWaitMs = 20_000
        handler.postDelayed(connectTimeout, connectWaitMs)
    }

    /**
     * Watch one catch-up programme by its ready stream address, starting at [startMs].
     *
     * Starting a programme ends whatever a channel was doing first, and gives that channel's
     * connection slot back: exactly one thing plays at a time.
     */
    fun startWatch(t: WatchTarget, url: String, startMs: Long) {
        stopInternal()
        current = null
        vod = t
        status = PlayStatus.Connecting
        facts = null
        // A blank providerId takes no slot, and held stays null.
        if (t.providerId.isNotBlank()) {
            // A programme from an account takes that account provider's connection slot too.
            if (!app.guard.tryAcquire(t.providerId)) {
                status = PlayStatus.Failed("Another stream is already using this account's connection.")
                return
            }
            held = t.providerId
        }
        // Volume carries over between media items, so a mute set for a channel would otherwise
        // silence the video.
        player.volume = 1f               // a video always plays with sound
        // Start where the resume point was.
        player.setMediaItem(MediaItem.fromUri(url), startMs.coerceAtLeast(0))
        player.prepare()
        player.playWhenReady = true
        handler.removeCallbacks(connectTimeout)
        // A longer wait than for a live channel.
        connectWaitMs = 40_000
        handler.postDelayed(connectTimeout, connectWaitMs)
    }

    fun stop() {
        stopInternal()
        current = null
        vod = null
        status = PlayStatus.Idle
    }

    private fun stopInternal() {
        handler.removeCallbacks(connectTimeout)
        facts = null
        // When no slot is held and status is Idle, this is skipped, so a stop before anything has
        // played does not build a player through the getter.
        if (held != null || status !is PlayStatus.Idle) { player.stop(); player.clearMediaItems() }
        giveBackSlot()
    }

    /**
     * Read what this stream is actually carrying.
     *
     * - the resolution comes from the rendered picture first, then from the video format;
     * - values that could not be read (zero or negative) stay empty instead of showing 0;
     * - nothing is set when there is neither a video nor an audio format nor a picture size.
     */
    private fun refreshFacts() {
        // Listeners can still fire after stop; with nothing selected, no facts are kept.
        if (current == null && vod == null) return
        val video = player.videoFormat
        val audio = player.audioFormat
        val size = player.videoSize
        // An unknown VideoSize reports width 0, so a width of 0 or less counts as no picture.
        if (video == null && audio == null && size.width <= 0) {
            facts = null
            return
        }

        // Format uses -1 for values it does not know, hence the > 0 checks. For example,
        // averageBitrate -1 with bitrate 4000000 gives 4000000.
        facts = StreamFacts(
            size.width.takeIf { it > 0 } ?: video?.width?.takeIf { it > 0 },
            size.height.takeIf { it > 0 } ?: video?.height?.takeIf { it > 0 },
            video?.frameRate?.takeIf { it > 0f },
            video?.sampleMimeType,
            video?.let { if (it.averageBitrate > 0) it.averageBitrate else it.bitrate }?.takeIf { it > 0 },
            audio?.sampleMimeType,
            audio?.channelCount?.takeIf { it > 0 },
            audio?.sampleRate?.takeIf { it > 0 },
        )
    }

    private fun giveBackSlot() {
        held?.let { app.guard.release(it) }
        held = null
    }

    /**
     * Declared before summaryTask on purpose: properties initialise top to bottom, and summaryTask
     * posts through this handler as it is built.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Every 15 seconds while something is playing, one line: position, buffer, bandwidth
     * estimate, picture size and bitrate, and the heap in use.
     */
    private val summaryTask = object : Runnable {
        override fun run() {
            // Reads exo rather than player, so the summary never builds a player on its own.
            val p = exo
            if (p != null && (current != null || vod != null) && p.isPlaying) {
                val rt = Runtime.getRuntime()
                // Heap in use is total minus free, rounded down to whole MB. For example, 100 MB
                // total and 40 MB free gives 60.
                val heapMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
                val v = p.videoFormat
                // Bitrates come in bits per second and show as kbps. For example, an estimate of
                // 2500000 shows as 2500.
                SelnovanLog.log(
                    "summary",
                    "pos ${p.currentPosition / 1000}s buffered ${p.totalBufferedDuration / 1000}s " +
                        "net ${lastBitrate / 1000} kbps video " +
                        (if (v == null) "-" else "${v.width}x${v.height} ${(v.bitrate.takeIf { it > 0 } ?: v.averageBitrate) / 1000} kbps") +
                        " heap $heapMb MB"
                )
            }
            // Reposts itself every time, even when nothing is playing, so the summary keeps
            // running for the life of this object.
            handler.postDelayed(this, 15_000)
        }
    }.also { handler.postDelayed(it, 15_000) }

    /**
     * Acts only while still Connecting; once the player is Playing, Failed or stopped, a late run
     * changes nothing.
     */
    private var connectWaitMs = 20_000L
    private val connectTimeout = Runnable {
        if (status is PlayStatus.Connecting) {
            status = PlayStatus.Failed("No picture after ${connectWaitMs / 1000} seconds. Press OK to try again.")
            player.stop()
            giveBackSlot()
        }
    }
}

/** Identifies a channel by its provider and stream id. */
fun SortedChannel.key(): String = "$providerId:$streamId"
