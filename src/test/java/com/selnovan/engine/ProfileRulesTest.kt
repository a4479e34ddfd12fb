/*
 * Tests profile rules: block rules applied to a small sorted catalog, kids presets, daily limits
 * and quiet hours with extensions, salted PIN hashes, PIN attempt lockout and content-language
 * matching. Time-based checks use fixed epoch milliseconds in UTC. PinAttempts takes a clock
 * lambda over a local variable, so the test sets the time directly instead of waiting.
 */
package com.selnovan.engine

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileRulesTest {
    /**
     * The channel ids are the list indexes 0 to 4, so "p:0" is BBC News. "Late" is the only adult
     * channel, and "ES| Cine" has no category and gets its country from its prefix.
     */
    private val catalog = CatalogSorter().sort(RawCatalog(
        listOf(Category("p", "1", "UK | NEWS"), Category("p", "2", "FR | Kids")),
        listOf("BBC News" to "1", "Sky News" to "1", "Gulli" to "2", "Late" to "1", "ES| Cine" to null).mapIndexed { i, (n, c) ->
            RawChannel("p", "$i", n, null, null, c, null, n == "Late", false, null)
        }))
    private fun shown(r: BlockRules) = r.apply(catalog).channels.map { it.name }
    private val utc = ZoneOffset.UTC
    private val noon = Instant.parse("2024-01-01T12:00:00Z").toEpochMilli()
    /**
     * The 60-minute limit is 3600 seconds of usage.
     */
    private val kid = Profile("k", "Kid", kind = ProfileKind.KIDS, dailyLimitMin = 60)

    @Test fun adultHiddenByDefault() {
        // The adult "Late" is hidden by default, and the order of the others is kept.
        assertEquals(listOf("BBC News", "Sky News", "Gulli", "Cine"), shown(BlockRules()))
        assertTrue("Late" in shown(BlockRules(hideAdult = false)))
    }

    @Test fun blockedCategoryChannelCountryAndType() {
        // Each line blocks one thing: category p/2 removes Gulli, key "p:0" removes BBC News,
        // country ES removes Cine, and type NEWS removes both news channels. Allowing only KIDS
        // leaves just Gulli, so Cine is not typed as kids.
        assertEquals(listOf("BBC News", "Sky News", "Cine"), shown(BlockRules().blockCategory("p", "2")))
        assertEquals(listOf("Sky News", "Gulli", "Cine"), shown(BlockRules(blockedChannels = setOf("p:0"))))
        assertEquals(listOf("BBC News", "Sky News", "Gulli"), shown(BlockRules().blockCountry("ES")))
        assertEquals(listOf("Gulli", "Cine"), shown(BlockRules(blockedTypes = setOf(ContentType.NEWS))))
        assertEquals(listOf("Gulli"), shown(BlockRules(allowedTypes = setOf(ContentType.KIDS))))
    }

    @Test fun kidsProfileRulesAllowOnlyItsPreset() {
        val p = kid.copy(kidsPreset = KidsPreset.LITTLE, blocks = BlockRules(hideAdult = false))
        // The LITTLE preset narrows the channels to Gulli even though the profile's own rules show
        // adult. Categories that end up empty are dropped, leaving only "Kids" (from "FR | Kids").
        assertEquals(listOf("Gulli"), shown(rules(p)))
        assertEquals(listOf("Kids"), rules(p).apply(catalog).categories.map { it.name })
    }

    @Test fun dailyLimitLocksAndResetsNextDay() {
        // 3599 s stays under the 3600 s limit, and one more second locks the profile. The same
        // usage no longer locks on the next day, and an adult profile is never locked by it.
        val used = KidsPolicy.addUsage(kid, 3599, noon, utc)
        assertNull(KidsPolicy.lockReason(used, noon, utc))
        val out = KidsPolicy.addUsage(used, 1, noon, utc)
        assertEquals(LockReason.DAILY_LIMIT, KidsPolicy.lockReason(out, noon, utc))
        assertNull(KidsPolicy.lockReason(out, noon + 86_400_000, utc))
        assertNull(KidsPolicy.lockReason(out.copy(kind = ProfileKind.ADULT), noon, utc))
    }

    @Test fun bedtimeWindowWrapsMidnight() {
        // Quiet hours run from minute 1290 (21:30) to 420 (07:00), across midnight. at() counts
        // from noon, so at(30, 59) is 06:59 the next day and still locked, while 07:00 is free.
        // The end is exclusive, and 21:29 is before the start.
        val p = kid.copy(quietFromMin = 21 * 60 + 30, quietToMin = 7 * 60)
        val at = { h: Int, m: Int -> noon + ((h - 12) * 60 + m) * 60_000L }
        assertEquals(LockReason.QUIET_HOURS, KidsPolicy.lockReason(p, at(23, 0), utc))
        assertEquals(LockReason.QUIET_HOURS, KidsPolicy.lockReason(p, at(30, 59), utc))
        assertNull(KidsPolicy.lockReason(p, at(31, 0), utc))
        assertNull(KidsPolicy.lockReason(p, at(21, 29), utc))
        assertEquals("21:30", KidsPolicy.timeText(p.quietFromMin!!))
    }

    @Test fun extensionLiftsLockUntilItEnds() {
        val locked = KidsPolicy.addUsage(kid, 3600, noon, utc)
        // A 30-minute extension from noon leaves the profile open 29 minutes later and locks it
        // again at exactly 30.
        val ext = KidsPolicy.grantExtension(locked, 30, noon)
        assertNull(KidsPolicy.lockReason(ext, noon + 29 * 60_000, utc))
        assertEquals(LockReason.DAILY_LIMIT, KidsPolicy.lockReason(ext, noon + 30 * 60_000, utc))
    }

    @Test fun pinHashIsSaltedAndVerifies() {
        // The same salt gives the same hash and another salt a different one. withPin draws a new
        // salt each time, so two profiles with PIN 1234 store different hashes.
        assertEquals(PinLock.hash("1234", "s"), PinLock.hash("1234", "s"))
        assertNotEquals(PinLock.hash("1234", "s"), PinLock.hash("1234", "t"))
        val a = Profile("a", "A").withPin("1234")
        assertTrue(a.checkPin("1234"))
        assertFalse(a.checkPin("4321"))
        assertNotEquals(a.pinHash, Profile("a", "A").withPin("1234").pinHash)
    }

    @Test fun pinAttemptsLockAfterMaxTriesUntilWaitEnds() {
        var t = 0L
        // The arguments are 3 tries, a 30 000 ms wait and a clock reading t. Two wrong tries do
        // not lock, and the third locks key "a" only. At 29 500 ms the 500 ms left rounds up to 1
        // s, and at 30 000 ms the lock is over.
        val a = PinAttempts(3, 30_000) { t }
        repeat(2) { a.recordWrong("a") }
        assertEquals(0, a.secondsLocked("a"))
        a.recordWrong("a")
        assertEquals(30, a.secondsLocked("a"))
        assertEquals(0, a.secondsLocked("b"))
        t = 29_500
        assertEquals(1, a.secondsLocked("a"))
        t = 30_000
        assertEquals(0, a.secondsLocked("a"))
    }

    @Test fun contentLanguages() {
        // Unknown language names are dropped. German maps to DE, AT and CH, and code matching
        // ignores case and surrounding spaces, with both UK and GB counting as English. "EX-YU" in
        // a name counts as Serbian.
        assertEquals(setOf("german"), ContentLanguages.valid(setOf("german", "klingon")))
        assertEquals(setOf("DE", "AT", "CH"), ContentLanguages.countriesOf(setOf("german", "klingon")))
        assertTrue(ContentLanguages.matchesCode(setOf("english"), " uk"))
        assertTrue(ContentLanguages.matchesCode(setOf("english"), "GB"))
        assertFalse(ContentLanguages.matchesCode(setOf("english"), "FR"))
        assertTrue(ContentLanguages.matchesName(setOf("serbian"), "EX-YU Filmovi"))
        assertFalse(ContentLanguages.matchesName(setOf("french"), "German films"))
    }
}
