package com.selnovan.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selnovan.engine.AccountInfo
import com.selnovan.engine.AppConfig
import com.selnovan.engine.Audiobook
import com.selnovan.engine.BlockRules
import com.selnovan.engine.ContentLanguages
import com.selnovan.engine.Podcast
import com.selnovan.engine.Profile
import com.selnovan.engine.ProviderLogin
import com.selnovan.engine.RadioStation
import com.selnovan.engine.SortedChannel

class AppController {

    /** Live provider connection limits (fetched on demand, not persisted). */
    val accounts = HashMap<String, AccountInfo>()

    /** Playback of the current watch session. */
    private val playback = PlaybackManager()

    fun setProviderEnabled(id: String, enabled: Boolean) {
        val p = config.providers.firstOrNull { it.id == id } ?: return
        // Disabling a provider also clears its default flag.
        commit(
            config.withProvider(
                p.copy(
                    isDefault = p.isDefault && enabled,
                    isEnabled = enabled,
                ),
            ),
        )
        // The catalog state is reset before ensureCatalog runs, so the provider change is
        // reflected in the catalog.
        catalogState = CatalogState.Idle
        ensureCatalog()
    }

    /** Adds a login to a provider. A provider without a username takes it as
     *  its main login; otherwise it is stored as an extra login. */
    fun addProviderLogin(providerId: String, label: String, username: String, password: String) {
        val p = config.providers.firstOrNull { it.id == providerId } ?: return
        // The first login becomes the main one and enables the provider, so the catalog is
        // rebuilt. An extra login leaves the catalog as it is.
        if (p.username.isEmpty()) {
            commit(
                config.withProvider(
                    p.copy(
                        username = username.trim(),
                        password = password,
                        isEnabled = true,
                        accountLabel = label.trim().ifEmpty { "Main" },
                    ),
                ),
            )
            catalogState = CatalogState.Idle; ensureCatalog()
        } else {
            // The default label numbers the new login after the existing ones: with 2 logins it
            // becomes "Login 3". The username is trimmed, the password is kept as typed.
            val login = ProviderLogin(label.trim().ifEmpty { "Login ${p.allLogins.size + 1}" }, username.trim(), password)
            commit(config.withProvider(p.withAddedLogin(login)))
        }
    }

    fun useProviderLogin(providerId: String, index: Int) {
        val p = config.providers.firstOrNull { it.id == providerId } ?: return
        // Playback stops before the login changes, and the cached limits for this provider are
        // dropped so the old login's limits are not shown. The refetch reads the committed config,
        // so it uses the newly selected login.
        playback.stop()
        commit(config.withProvider(p.usingLogin(index)))
        accounts.remove(providerId)
        loadAccountLimits(config.providers.filter { it.id == providerId })
    }

    fun removeProviderLogin(providerId: String, index: Int) {
        val p = config.providers.firstOrNull { it.id == providerId } ?: return
        commit(config.withProvider(p.withoutOtherLogin(index)))
    }

    fun setCombine(on: Boolean) {
        commit(config.copy(combine = on))
        catalogState = CatalogState.Idle; ensureCatalog()
    }

    fun setRadio(on: Boolean) {
        // Playback stops before the switch is turned off, and the radio tab is left for settings.
        if (!on) playback.stop()
        commit(config.copy(radio = on))
        if (!on && tab == Tab.RADIO) tab = Tab.SETTINGS
    }

    /** Sets the content languages; only valid keys are kept. */
    fun setLanguages(keys: Set<String>) {
        commit(config.copy(languages = ContentLanguages.valid(keys)))
    }

    /** Sets for which content types the language filter applies. */
    fun setLanguageScopes(
        radio: Boolean,
        podcasts: Boolean,
        iptv: Boolean,
        books: Boolean = config.languagesBooks,
    ) {
        commit(
            config.copy(
                languagesRadio = radio,
                languagesPodcasts = podcasts,
                languagesIptv = iptv,
                languagesBooks = books,
            ),
        )
    }

    /** Audiobooks feature switch. Turning it off leaves the books tab. */
    fun setAudiobooks(on: Boolean) {
        commit(config.copy(audiobooks = on))
        if (!on && tab == Tab.BOOKS) tab = Tab.SETTINGS
    }

    /** Archive feature switch. Turning it off leaves the archive tab. */
    fun setArchive(on: Boolean) {
        commit(config.copy(archive = on))
        if (!on && tab == Tab.ARCHIVE) tab = Tab.SETTINGS
    }
    fun toggleBook(b: Audiobook) { commit(config.toggleBook(b)) }

    // --- First-start language question ----------------------------------
    /** Holds the language overlay state. */
    var languageOverlay: String? by mutableStateOf(null)

    /** Marks the question as asked (answered or skipped), so it shows only once. */
    fun markLanguagesAsked() {
        // Commits only on the first call; later calls change nothing.
        if (!config.languagesAsked) commit(config.copy(languagesAsked = true))
    }

    // --- Podcasts --------------------------------------------------------
    fun setPodcasts(on: Boolean) {
        commit(config.copy(podcasts = on))
        if (!on && tab == Tab.PODCASTS) tab = Tab.SETTINGS
    }
    fun toggleSubscription(p: Podcast) { commit(config.toggleSubscription(p)) }

    // --- Radio -----------------------------------------------------------
    fun toggleRadioFavorite(s: RadioStation) { commit(config.toggleRadioFavorite(s)) }

    /** Plays one internet-radio station through the normal playback path
     *  via a WatchTarget. */
    fun playRadio(s: RadioStation) {
        // The "radio:" prefix keeps station ids apart from other watch targets; playback starts at
        // position 0.
        playback.startWatch(
            WatchTarget(
                "radio:${s.id}", s.name, s.country, s.logoUrl, kind = "radio",
                radioStreamUrl = s.url,
            ),
            s.url, 0,
        )
    }

    /** Preview switch; turning it off stops playback. */
    fun setPreview(on: Boolean) { commit(config.copy(preview = on)); if (!on) playback.stop() }

    // --- Profiles --------------------------------------------------------
    fun updateProfile(transform: (Profile) -> Profile) {
        val current = profile ?: return
        commit(config.withProfile(transform(current)))
    }

    /** Edits a profile by id, for the profile-management screen, since
     *  `updateProfile` always acts on the *active* one. */
    fun editProfile(id: String, transform: (Profile) -> Profile) {
        val current = config.profiles.find { it.id == id } ?: return
        commit(config.withProfile(transform(current)))
    }
    fun addProfile(name: String): Profile {
        // Colors cycle through 6 indices: the seventh profile (size 6) gets index 0 again.
        val p = Profile(id = newId("profile"), name = name.trim().ifEmpty { "Profile" }, colorIndex = config.profiles.size % 6)
        commit(config.withProfile(p))
        // Returns the profile as read back from the committed config.
        return config.profiles.first { it.id == p.id }
    }

    /** Deletes a profile. The last remaining profile is never removed. If the
     *  active profile is deleted, the profile switch is shown again. */
    fun removeProfile(id: String) {
        if (config.profiles.size <= 1) return
        // Checked before the commit, while the profile is still in the config.
        val wasActive = profile?.id == id
        commit(config.withoutProfile(id))
        // The active profile is cleared before the switch, so no deleted profile stays selected.
        if (wasActive) { profile = null; switchProfile() }
    }
    fun updateBlocks(transform: (BlockRules) -> BlockRules) {
        // Without an active profile no rules change.
        val c = profile ?: return
        commit(config.withProfile(c.copy(blocks = transform(c.blocks))))
    }
    fun blockCategory(providerId: String, categoryId: String, name: String) {
        updateBlocks { it.blockCategory(providerId, categoryId) }
        toast("Blocked \"$name\" - undo in Settings")
    }
    fun blockCategories(keys: List<Pair<String, String>>, name: String, count: Int? = null) {
        // Rules are applied in list order; an empty list leaves them unchanged.
        updateBlocks { b -> keys.fold(b) { acc, (p, c) -> acc.blockCategory(p, c) } }
        // With count 12 the suffix is " (12 channels)"; a null count adds nothing.
        val n = count?.let { " ($it channels)" } ?: ""
        toast("Blocked category \"$name\"$n - undo in Settings")
    }
    fun blockChannel(ch: SortedChannel) { updateBlocks { it.blockChannel(ch) }; toast("Blocked channel \"${ch.name}\" - undo in Settings") }
    fun blockCountry(code: String, name: String, count: Int? = null) {
        updateBlocks { it.blockCountry(code) }
        val n = count?.let { " ($it channels)" } ?: ""
        toast("Blocked country \"$name\"$n - undo in Settings")
    }

    /** Toggles a country as favorite: press again to remove. */
    fun toggleFavoriteCountry(code: String, name: String) {
        val current = profile ?: return
        // A country already among the favorites is removed by this press; otherwise it is added.
        val below = code in current.favoriteCountries
        val added = !below
        updateProfile { it.copy(favoriteCountries = if (added) it.favoriteCountries + code else it.favoriteCountries - code) }
        toast(if (added) "Country added to favorites: $name" else "Country removed from favorites: $name")
    }

    /** Same for a genre (all category keys of that genre). */
    fun toggleFavoriteCategory(keys: List<String>, name: String) {
        val current = profile ?: return
        // A genre counts as favorite only when all its keys are: if any key is missing the press
        // adds all keys, otherwise it removes them. With keys a and b and only a stored, the press
        // adds. An empty key list removes nothing but reports removal.
        val anyBelow = keys.any { it !in current.favoriteCategories }
        val added = anyBelow
        updateProfile { it.copy(favoriteCategories = if (added) it.favoriteCategories + keys else it.favoriteCategories - keys.toSet()) }
        toast(if (added) "Category added to favorites: $name" else "Category removed from favorites: $name")
    }

}
