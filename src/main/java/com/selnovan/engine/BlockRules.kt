package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * "Bloqueo de Categorías". Filtra categorías y canales según
 * lo que el usuario oculta (adultos, tipos, países, bloqueado puntual),
 * dejando SOLO el contenido limpio. Las reglas son persistibles y editables.
 */
@Serializable
data class BlockRules(
    val blockedCategories: Set<CategoryKey> = emptySet(),
    val blockedTypes: Set<ContentType> = emptySet(),
    val hideAdult: Boolean = true,
    val hidePlaceholders: Boolean = true,
    /** Canales bloqueados puntualmente (clave "$providerId:$streamId"). */
    val blockedChannels: Set<String> = emptySet(),
    /** Códigos de país (Country.code) a ocultar. */
    val blockedCountries: Set<String> = emptySet(),
    /** Si no es null, SOLO se muestran estos tipos (modo "solo TV en vivo" etc). */
    val allowedTypes: Set<ContentType>? = null,
) {
    /**
     * Rules are immutable, so each change returns a copy. Blocking twice has no further effect.
     */
    fun blockCategory(providerId: String, categoryId: String): BlockRules =
        copy(blockedCategories = blockedCategories + CategoryKey(providerId, categoryId))

    fun unblockCategory(providerId: String, categoryId: String): BlockRules =
        copy(blockedCategories = blockedCategories - CategoryKey(providerId, categoryId))

    fun isCategoryBlocked(providerId: String, categoryId: String): Boolean =
        CategoryKey(providerId, categoryId) in blockedCategories

    fun blockChannel(ch: SortedChannel): BlockRules =
        copy(blockedChannels = blockedChannels + channelKey(ch))

    fun unblockChannel(key: String): BlockRules =
        copy(blockedChannels = blockedChannels - key)

    fun blockCountry(code: String): BlockRules =
        copy(blockedCountries = blockedCountries + code)

    fun unblockCountry(code: String): BlockRules =
        copy(blockedCountries = blockedCountries - code)

    /** ¿El canal pasa el filtro (debe mostrarse)? */
    fun allows(ch: SortedChannel): Boolean {
        // Either the adult flag or the ADULT type is enough to hide.
        if (hideAdult && (ch.isAdult || ch.type == ContentType.ADULT)) return false
        if (hidePlaceholders && ch.isPlaceholder) return false
        if (ch.type in blockedTypes) return false
        // Null means no restriction. An empty set hides everything.
        if (allowedTypes != null && ch.type !in allowedTypes) return false
        if (channelKey(ch) in blockedChannels) return false
        // Without a country code, the country filter does not apply.
        if (ch.country?.code != null && ch.country!!.code in blockedCountries) return false
        val catId = ch.categoryId
        // A channel with no categoryId is never hidden by a category block.
        if (catId != null && CategoryKey(ch.providerId, catId) in blockedCategories) return false
        return true
    }

    fun allows(cat: SortedCategory): Boolean {
        if (hideAdult && cat.type == ContentType.ADULT) return false
        if (cat.type in blockedTypes) return false
        if (allowedTypes != null && cat.type !in allowedTypes) return false
        if (cat.country?.code != null && cat.country!!.code in blockedCountries) return false
        if (CategoryKey(cat.providerId, cat.id) in blockedCategories) return false
        return true
    }

    /** Aplica el filtro a un catálogo clasificado, devolviendo lo permitido ("limpio"). */
    fun apply(catalog: SortedCatalog): SortedCatalog {
        val cats = catalog.categories.filter { allows(it) }
        val chans = catalog.channels.filter { allows(it) }
        // Channels are filtered on their own. One stays visible when its category is hidden by
        // type or country, unless its own fields match too.
        return SortedCatalog(cats, chans)
    }

    companion object {
        /**
         * Provider "p1" and stream 42 give "p1:42". unblockChannel expects keys in this format.
         */
        fun channelKey(ch: SortedChannel): String = "${ch.providerId}:${ch.streamId}"
    }
}
