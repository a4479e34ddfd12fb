package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * Perfis — cada pessoa da casa tem o próprio ambiente (seus canais, favoritos,
 * o que está bloqueado pra ela) e guarda o que assistiu pra continuar de onde
 * parou.
 *
 * O PIN é local, guardado como hash+sal.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val colorIndex: Int = 0,
    val blocks: BlockRules = BlockRules(),
    /** ids de canais marcados como favoritos. */
    val favorites: Set<String> = emptySet(),
    val pinSalt: String? = null,
    val pinHash: String? = null,
    /** tags de país favoritas deste perfil. */
    val favoriteCountries: Set<String> = emptySet(),
    /** categorias que o perfil põe de favorito. */
    val favoriteCategories: Set<String> = emptySet(),
    /** ADULT ou KIDS. */
    val kind: ProfileKind = ProfileKind.ADULT,
    /** preset de faixa etária. */
    val kidsPreset: KidsPreset = KidsPreset.KIDS,
    /** limite diário de tela em minutos; null = sem limite. */
    val dailyLimitMin: Int? = null,
    /** janela de silêncio (minutos desde 00:00). */
    val quietFromMin: Int? = null,
    val quietToMin: Int? = null,
    /** uso do dia guardado no perfil. */
    val usageDate: String? = null,
    val usageSec: Int = 0,
    /** liberação temporária válida até este instante (ms). */
    val overrideUntilMs: Long = 0L,
    /** onde cada conteúdo parou — a sessão de cada um. */
    val progress: List<WatchProgress> = emptyList(),
    /** favoritos de VOD deste perfil. */
    val vodFavorites: List<VodFavorite> = emptyList(),
    /** idiomas e categorias de VOD favoritos do perfil. */
    val vodFavLangs: Set<String> = emptySet(),
    val vodFavCats: Set<String> = emptySet(),
    /** idiomas e itens de VOD bloqueados. */
    val vodBlockedLangs: Set<String> = emptySet(),
    val vodBlockedItems: Set<String> = emptySet(),
    /** carimbo da última mudança. */
    val changedMs: Long = 0L,
    /** os canais que esta pessoa passou na frente. Ids mais novos primeiro,
     *  até MAX_RECENT_CHANNELS. */
    val recentChannels: List<String> = emptyList(),
) {
    val hasPin: Boolean get() = pinHash != null && pinSalt != null

    /** O canal tocando agora vai pro topo dos recentes (sem duplicar, teto de 12). */
    fun withRecentChannel(key: String): Profile {
        // Returns this unchanged, with no copy, when the key is already first.
        if (recentChannels.firstOrNull() == key) return this
        // With 12 recents and a new key, the last one falls off. With a key already at position 5,
        // it moves to the front and the size stays 12.
        return copy(recentChannels = (listOf(key) + recentChannels.filter { it != key }).take(MAX_RECENT_CHANNELS))
    }

    /**
     * Works on the given set only; the profile itself is unchanged.
     */
    fun toggleIn(set: Set<String>, key: String): Set<String> =
        if (key in set) set - key else set + key

    fun isVodFavorite(key: String) = vodFavorites.any { it.key == key }

    /** alterna pelo key: remove se já está nos favoritos, senão põe na frente. */
    fun toggleVodFavorite(item: VodItem): Profile =
        if (isVodFavorite(item.key))
            copy(vodFavorites = vodFavorites.filter { it.key != item.key })
        else
            copy(vodFavorites = listOf(VodFavorite.of(item)) + vodFavorites)

    val isKids: Boolean get() = kind == ProfileKind.KIDS

    // ── sessão do perfil ──
    fun progressFor(key: String) = progress.firstOrNull { it.key == key }

    /**
     * The new entry replaces any entry with the same key, but order then comes from updatedMs, not
     * insertion. An entry with an older updatedMs can land lower and, beyond 80 entries, be
     * dropped at once.
     */
    fun withProgress(p: WatchProgress): Profile =
        copy(progress = (listOf(p) + progress.filter { it.key != p.key })
            .sortedByDescending { it.updatedMs }.take(MAX_PROGRESS))

    fun withoutProgress(key: String): Profile =
        copy(progress = progress.filter { it.key != key })

    /** o que ainda pode ser retomado. */
    fun continueWatching(): List<WatchProgress> = progress.filter { it.resumable }

    // ── PIN ──
    fun withPin(pin: String): Profile {
        // A fresh salt on every call, so setting the same PIN again gives a different hash.
        val salt = com.selnovan.engine.PinLock.newSalt()
        return copy(pinSalt = salt, pinHash = com.selnovan.engine.PinLock.hash(pin, salt))
    }

    fun withoutPin(): Profile = copy(pinSalt = null, pinHash = null)

    /**
     * A profile missing either the salt or the hash accepts any PIN, so this matches hasPin: both
     * must be set for the check to mean anything.
     */
    fun checkPin(pin: String): Boolean {
        val salt = pinSalt ?: return true
        val hash = pinHash ?: return true
        return com.selnovan.engine.PinLock.hash(pin, salt) == hash
    }

    companion object {
        const val MAX_PROGRESS = 80
        const val MAX_RECENT_CHANNELS = 12
    }
}
