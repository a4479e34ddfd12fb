package com.selnovan.engine

import java.time.Instant
import java.time.ZoneId

/**
 * Pure screen-time rules for kids profiles. The time zone is always passed in so behavior doesn't
 * depend on the device settings.
 */
object KidsPolicy {

    /**
     * Which content types a kids profile is allowed to see.
     */
    fun allowedTypes(preset: KidsPreset): Set<ContentType> = when (preset) {
        KidsPreset.LITTLE -> setOf(ContentType.KIDS)
        KidsPreset.KIDS -> setOf(ContentType.KIDS, ContentType.DOCUMENTARY, ContentType.MUSIC)
        KidsPreset.TEEN -> ContentType.values().toSet() - ContentType.ADULT
    }

    fun presetTitle(p: KidsPreset) = when (p) {
        KidsPreset.LITTLE -> "Little kids"
        KidsPreset.KIDS -> "Kids"
        KidsPreset.TEEN -> "Teens"
    }

    fun presetSummary(p: KidsPreset) = when (p) {
        KidsPreset.LITTLE -> "Only kids channels"
        KidsPreset.KIDS -> "Kids, documentaries and music"
        KidsPreset.TEEN -> "Everything except adult content"
    }

    /** Minute of day (0..1439) for [epochMs] in [zone]. */
    fun minuteOfDay(epochMs: Long, zone: ZoneId): Int {
        val zdt = Instant.ofEpochMilli(epochMs).atZone(zone)
        return zdt.hour * 60 + zdt.minute
    }

    /** Calendar date as an ISO string, in [zone]. */
    fun today(epochMs: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate().toString()

    /** True if [minute] falls inside the quiet window; handles windows that wrap midnight. */
    fun isQuiet(fromMin: Int?, toMin: Int?, minute: Int): Boolean {
        if (fromMin == null || toMin == null || fromMin == toMin) return false
        return if (fromMin < toMin) minute in fromMin until toMin
        else minute >= fromMin || minute < toMin   // wraps, e.g. 20:00 -> 07:00
    }

    /** Seconds used today. Resets implicitly when the date rolls over. */
    fun usedTodaySec(p: Profile, today: String): Int =
        if (p.usageDate == today) p.usageSec else 0

    /** Minutes remaining for today, rounded up so "0" means truly nothing left. null = no limit. */
    fun remainingMin(p: Profile, today: String): Int? {
        val limitMin = p.dailyLimitMin ?: return null
        val remainingSec = (limitMin * 60 - usedTodaySec(p, today)).coerceAtLeast(0)
        return (remainingSec + 59) / 60
    }

    /**
     * Why (if anywhere) the current moment blocks this profile. Null means open. An active
     * one-time extension wins over both limits.
     */
    fun lockReason(p: Profile, nowMs: Long, zone: ZoneId): LockReason? {
        if (!p.isKids) return null
        if (nowMs < p.overrideUntilMs) return null
        if (isQuiet(p.quietFromMin, p.quietToMin, minuteOfDay(nowMs, zone))) return LockReason.QUIET_HOURS
        val limitMin = p.dailyLimitMin ?: return null
        if (usedTodaySec(p, today(nowMs, zone)) >= limitMin * 60) return LockReason.DAILY_LIMIT
        return null
    }

    /** Adds [seconds] of watch time, rolling the date over if needed. */
    fun addUsage(p: Profile, seconds: Int, nowMs: Long, zone: ZoneId): Profile {
        val d = today(nowMs, zone)
        val base = if (p.usageDate == d) p.usageSec else 0
        return p.copy(usageDate = d, usageSec = base + seconds)
    }

    /** Grants a one-time extension of [minutes]. */
    fun grantExtension(p: Profile, minutes: Int, nowMs: Long): Profile =
        p.copy(overrideUntilMs = nowMs + minutes * 60_000L)

    fun timeText(minuteOfDay: Int) = "%02d:%02d".format(minuteOfDay / 60, minuteOfDay % 60)

    fun limitsSummary(p: Profile): String {
        val parts = mutableListOf(presetTitle(p.kidsPreset))
        parts += p.dailyLimitMin?.let {
            if (it % 60 == 0) "${it / 60} h a day" else "$it min a day"
        } ?: "no daily limit"
        if (p.quietFromMin != null && p.quietToMin != null && p.quietFromMin != p.quietToMin) {
            parts += "quiet ${timeText(p.quietFromMin)} - ${timeText(p.quietToMin)}"
        }
        return parts.joinToString("  -  ")
    }
}

/** The content rules that actually apply to this profile: a kids profile gets [KidsPolicy]'s
 *  rules on top of its own blocks, any other profile just its own blocks. */
fun Profile.rules(): BlockRules = if (isKids) {
    // Keeps the profile's own blocked languages and categories and overrides the adult and type
    // settings.
    blocks.copy(
        hideAdult = true,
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

// The same rules as plain functions, the form most callers use.
@JvmName("rulesOf") fun rules(p: Profile): BlockRules = p.rules()
@JvmName("allowsVodCategoryOf") fun allowsVodCategory(p: Profile, c: VodCategory): Boolean = p.allowsVodCategory(c)
@JvmName("allowsVodItemOf") fun allowsVodItem(p: Profile, item: VodItem): Boolean = p.allowsVodItem(item)
