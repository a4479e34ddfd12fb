package com.selnovan.engine

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    val providers: List<ProviderConfig> = emptyList(),
    val profiles: List<Profile> = emptyList(),
    val combineProviders: Boolean = false,
    val previewEnabled: Boolean = true,
    /** Play sound in channel previews. */
    val previewSound: Boolean = true,
    val startScreen: StartScreen = StartScreen.HOME,
    val browseStart: BrowseStart = BrowseStart.COUNTRY,
    val clock24: Boolean = true,
    /** Sounds on navigation. */
    val navSounds: Boolean = true,
    /** Navigation sound volume. */
    val navSoundVolume: Int = 1,
    val decoder: DecoderMode = DecoderMode.HARDWARE,
    /** Stream container to request. */
    val streamFormat: StreamFormat = StreamFormat.HLS,
    /** Buffering strategy. */
    val bufferMode: BufferMode = BufferMode.BALANCED,
    /** Delay before a focused channel's preview starts, in ms. */
    val previewDelayMs: Int = 1500,
    /** Fetch programme guide data. */
    val guideEnabled: Boolean = true,
    /** Auto-refresh interval in hours. */
    val refreshHours: Int = 12,
    /** User-added local-media folders. */
    val localSources: List<LocalSource> = emptyList(),
    /** Backup sync settings; null when not set up. */
    val sync: SyncSettings? = null,
    /** True once the first-run welcome screen has been shown. */
    val welcomed: Boolean = false,
    /** Optional section toggles. */
    val radio: Boolean = false,
    val radioFavorites: List<RadioStation> = emptyList(),
    val podcasts: Boolean = false,
    val podcastSubs: List<Podcast> = emptyList(),
    /** Content language filter, applied per section by the flags below. */
    val languages: Set<String> = emptySet(),
    /** Which sections the language filter applies to. */
    val languagesRadio: Boolean = true,
    val languagesPodcasts: Boolean = false,
    val languagesIptv: Boolean = false,
    val languagesBooks: Boolean = false,
    val audiobooks: Boolean = false,
    val archive: Boolean = false,
    /** Screensaver idle timeout in minutes (0 = off). */
    val screensaverMin: Int = 0,
    /** Which local-media sources the screensaver plays (default "both"). */
    val screensaverSource: String = "both",
    /** Favorited audiobooks. */
    val books: List<Audiobook> = emptyList(),
    val languagesAsked: Boolean = false,
    /** Adult gate: salted PIN hash; the default PIN 7878 applies until one is set. */
    val adultPinSalt: String? = null,
    val adultPinHash: String? = null,
    /** Install identifier; empty until assigned. */
    val installId: String = "",
    /** True once this install is registered. */
    val registered: Boolean = false,
    /** Check for updates automatically. */
    val autoUpdate: Boolean = true,
    val lastUpdateCheckMs: Long = 0L,
    /** Subtitle size step, colour key and background style for the player. */
    val subtitleSize: Int = 1,
    val subtitleColor: String = "white",
    val subtitleBg: String = "box",
    /** Seconds before an episode ends to start loading the next one; 0 = start after it ends. */
    val nextEpisodeLeadSec: Int = 0,
) {
    // The default PIN applies if either the salt or the hash is missing.
    val adultPinIsDefault get() = adultPinHash == null || adultPinSalt == null
    fun checkAdultPin(pin: String): Boolean =
        if (adultPinIsDefault) pin == DEFAULT_ADULT_PIN else PinLock.hash(pin, adultPinSalt!!) == adultPinHash
    // A fresh salt is drawn on every call, so setting the same PIN twice stores different hashes.
    fun withAdultPin(pin: String): AppConfig =
        PinLock.newSalt().let { s -> copy(adultPinSalt = s, adultPinHash = PinLock.hash(pin, s)) }

    // Each section sees the language filter only when its flag is on. Entries are passed through
    // ContentLanguages.valid first.
    val radioLanguages: Set<String> get() = if (languagesRadio) ContentLanguages.valid(languages) else emptySet()
    val podcastLanguages: Set<String> get() = if (languagesPodcasts) ContentLanguages.valid(languages) else emptySet()
    val bookLanguages: Set<String> get() = if (languagesBooks) ContentLanguages.valid(languages) else emptySet()
    val iptvLanguages: Set<String> get() = if (languagesIptv) ContentLanguages.valid(languages) else emptySet()

    // Toggling removes every entry with that id, or prepends the new entry so the newest comes
    // first.
    fun toggleBook(b: Audiobook): AppConfig =
        copy(books = if (books.any { it.id == b.id }) books.filterNot { it.id == b.id } else listOf(b) + books)

    fun toggleSubscription(p: Podcast): AppConfig =
        if (podcastSubs.any { it.id == p.id })
            copy(podcastSubs = podcastSubs.filterNot { it.id == p.id })
        else copy(podcastSubs = listOf(p) + podcastSubs)

    fun toggleRadioFavorite(s: RadioStation): AppConfig =
        if (radioFavorites.any { it.id == s.id })
            copy(radioFavorites = radioFavorites.filterNot { it.id == s.id })
        else copy(radioFavorites = listOf(s) + radioFavorites)

    fun withLocalSource(s: LocalSource): AppConfig =
        copy(localSources = localSources.filterNot { it.id == s.id } + s)
    fun withoutLocalSource(id: String): AppConfig =
        copy(localSources = localSources.filterNot { it.id == id })

    // Prefers the enabled default, then the first enabled provider. It is null when none are
    // enabled.
    val defaultProvider: ProviderConfig?
        get() = providers.firstOrNull { it.isDefault && it.enabled } ?: providers.firstOrNull { it.enabled }
    fun withProvider(p: ProviderConfig): AppConfig {
        // Only one provider stays default: a new one takes over when flagged or when none is
        // default yet, and all others are cleared. Adding B unflagged to [A default] gives [A
        // default, B].
        val makeDefault = p.isDefault || providers.none { it.isDefault }
        val base = if (makeDefault) providers.map { it.copy(isDefault = false) } else providers
        // Re-adding an existing id replaces that entry and moves it to the end of the list.
        return copy(providers = base.filterNot { it.id == p.id } + p.copy(isDefault = makeDefault))
    }
    fun withoutProvider(id: String): AppConfig {
        var list = providers.filterNot { it.id == id }
        // If the removed provider was the default, the first remaining one is promoted. An empty
        // list stays empty.
        if (list.isNotEmpty() && list.none { it.isDefault }) list = list.mapIndexed { i, p -> if (i == 0) p.copy(isDefault = true) else p }
        return copy(providers = list)
    }
    // An unknown id leaves no provider flagged, so defaultProvider falls back to the first enabled
    // one.
    fun withDefaultProvider(id: String): AppConfig =
        copy(providers = providers.map { it.copy(isDefault = it.id == id) })
    // A replaced profile keeps its position, and a new one is appended.
    fun withProfile(p: Profile): AppConfig =
        copy(profiles = if (profiles.any { it.id == p.id }) profiles.map { if (it.id == p.id) p else it } else profiles + p)
    fun withoutProfile(id: String): AppConfig = copy(profiles = profiles.filterNot { it.id == id })
}
