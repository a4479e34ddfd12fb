/*
 * Tests profile and login sync between devices through a CloudStore held in a HashMap. Within one
 * test every SyncEngine shares that store, so an engine created later reads what an earlier one
 * wrote, like a second device. Each test starts with an empty store because JUnit builds a new
 * instance per test. The cases cover provider logins reaching a new device under fresh ids with
 * favourites remapped, the newer profile (higher changedMs) winning, refusal of a wrong
 * passphrase, and favourites of M3U file providers that have no service key.
 */
package com.selnovan.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncTest {
    private val store = object : CloudStore {
        val files = HashMap<String, ByteArray>()
        override fun read(name: String) = files[name]
        override fun write(name: String, bytes: ByteArray) { files[name] = bytes }
    }
    private val a = AppConfig(
        providers = listOf(ProviderConfig("a1", "TV", ProviderType.XTREAM, host = "http://tv.example:8080", username = "u", password = "pw")),
        profiles = listOf(Profile("kid", "Kid", favorites = setOf("a1:42"), changedMs = 5)),
    )

    @Test fun secondDeviceReceivesProfilesAndLogins() {
        assertEquals(SyncStatus.OK, SyncEngine(store, "secret").sync(a).status)
        // The receiving device has no providers, so the login is added under the id from
        // newProviderId, and favourite "a1:42" is rewritten as "b1:42".
        val b = SyncEngine(store, "secret", newProviderId = { "b1" }).sync(AppConfig()).config
        val p = b.providers.single()
        assertEquals(listOf("b1", "http://tv.example:8080", "u", "pw"), listOf(p.id, p.host, p.username, p.password))
        assertEquals(setOf("b1:42"), b.profiles.single().favorites)
    }

    @Test fun newerProfileWins() {
        SyncEngine(store, "secret").sync(a)
        val b = SyncEngine(store, "secret", newProviderId = { "b1" }).sync(AppConfig()).config
        // changedMs 9 beats the stored 5, so the rename reaches device a on its next sync.
        SyncEngine(store, "secret").sync(b.withProfile(b.profiles.single().copy(name = "Kiddo", changedMs = 9)))
        assertEquals("Kiddo", SyncEngine(store, "secret").sync(a).config.profiles.single().name)
    }

    @Test fun wrongPassphraseIsRefused() {
        SyncEngine(store, "secret").sync(a)
        // The store was written with "secret", so reading it with "nope" is refused.
        assertEquals(SyncStatus.WRONG_PASSPHRASE, SyncEngine(store, "nope").sync(AppConfig()).status)
    }

    @Test fun playlistsWithoutAServiceKeyKeepTheirOwnFavourites() {
        val files = AppConfig(
            providers = listOf(ProviderConfig("f1", "Mine", ProviderType.M3U, m3uUrl = "/sdcard/mine.m3u"),
                ProviderConfig("f2", "Ours", ProviderType.M3U, m3uUrl = "/sdcard/ours.m3u")),
            profiles = listOf(Profile("kid", "Kid", favorites = setOf("f1:1", "f2:2"), changedMs = 5)),
        )
        // File paths have no host, so both providers keep their own ids and favourites. The
        // passphrase is empty here.
        SyncEngine(store, "").sync(files)
        // The stored copy is newer than this one, so it wins.
        val older = files.withProfile(files.profiles.single().copy(favorites = emptySet(), changedMs = 1))
        assertEquals(setOf("f1:1", "f2:2"), SyncEngine(store, "").sync(older).config.profiles.single().favorites)
    }
}
