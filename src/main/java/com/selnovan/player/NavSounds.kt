package com.selnovan.player

import android.media.AudioManager
import android.media.ToneGenerator

/** The navigation blip: a short soft tone at volume level 1-3 (AppConfig.navSoundVolume). */
object NavSounds {
    private val tones = HashMap<Int, ToneGenerator?>()

    /** Plays the blip at [level]; without a tone generator it stays silent. */
    fun select(level: Int) {
        val v = level.coerceIn(1, 3)
        tones.getOrPut(v) { runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, v * 15) }.getOrNull() }
            ?.startTone(ToneGenerator.TONE_PROP_BEEP, 40)
    }
}
