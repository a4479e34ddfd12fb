package com.selnovan.engine

/** The content rules that actually apply to this profile: a kids profile gets [KidsPolicy]'s
 *  rules on top of its own blocks, any other profile just its own blocks. */
fun Profile.rules(): BlockRules = if (isKids) {
    // Keeps the profile's own blocked languages and categories and overrides the adult and type
    // settings.
    blocks.copy(
        hideAdult = true, allowOriginal = true,
        allowedTypes = KidsPolicy.allowedTypes(kidsPreset),
    )
} else blocks

/** Is a VOD category visible under this profile? An allowlist: kids only ever see
 *  [KidsPolicy.allowedTypes]; other profiles only drop [ContentType.ADULT] when adult content is
 *  hidden, plus any blocked language or category. */
fun Profile.allowsVodCategory(c: VodCategory): Boolean {
    // A kids profile hides adult content even when its own hideAdult is off.
    val adultBlocked = isKids || blocks.hideAdult
    if (c.type == ContentType.ADULT && adultBlocked) return false
    // A blocked language drops every category in it.
    if (vodLangKey(c.kind, c.lang) in vodBlockedLangs) return false
    // A specific category the user blocked.
    if (CategoryKey(c.providerId, c.kind.tag + ":" + c.id) in blocks.blockedCategories) return false
    // The allowlist check comes last, so the user's blocks apply to kids too. Other profiles see
    // anything not blocked.
    return if (isKids) c.type in KidsPolicy.allowedTypes(kidsPreset) else true
}

/** Is a single VOD [item] visible? Adult content (exactly [VodItem.isAdult]) is hidden for kids and
 *  while an adult filter is on. */
fun Profile.allowsVodItem(item: VodItem): Boolean {
    // Only the item's own flag counts here, not its category's type.
    if (item.isAdult && (isKids || blocks.hideAdult)) return false
    // A specific title the user blocked.
    if (item.key in vodBlockedItems) return false
    return true
}

/** Key for a VOD language by (kind, lang); a missing language is "-". */
fun vodLangKey(kind: VodKind, lang: String?): String = kind.tag + ":" + (lang ?: "-")

/** The blocked-category key for a VOD category (`"tag:id"` under its provider). */
fun vodCategoryBlockKey(c: VodCategory): CategoryKey = CategoryKey(c.providerId, c.kind.tag + ":" + c.id)
