package com.selnovan.engine

import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Reconciles one local AppConfig with the shared [CloudStore]. Profiles are last-write-wins by `changedMs`; watch
 * progress merges per key, and VOD favourites are merged when the local profile wins. Unknown JSON keys are ignored
 * on read.
 */
class SyncEngine(
    private val store: CloudStore,
    private val passphrase: String,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val newProviderId: () -> String = { "provider-" + UUID.randomUUID().toString().take(8) },
    /** Blank the synced logins instead of publishing them for another client. */
    private val clearRemoteLogins: Boolean = false,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    /** Logins are shared only when a passphrase is set. */
    private val shareLogins = passphrase.isNotEmpty()

    fun sync(local: AppConfig): SyncResult {
        val household = readHousehold()
        // In clear-login mode the verifier is ignored, so a wrong passphrase is not detected and
        // no stored logins are read.
        var check: String? = if (clearRemoteLogins) null else household?.check
        // Wrong passphrase: stop before anything is merged or written.
        if (shareLogins && check != null && Vault.decrypt(passphrase, check) != CHECK_TEXT) {
            return SyncResult(SyncStatus.WRONG_PASSPHRASE, local)
        }
        // Stored logins are only read once the verifier has matched.
        val canReadLogins = shareLogins && check != null

        var config = local
        var importedProviders = 0
        val redacted = mutableListOf<String>()
        for (sp in household?.providers.orEmpty()) {
            val slots: List<SyncLogin> =
                if (canReadLogins && sp.logins.isNotEmpty())
                    // A failed decrypt or unparsable slot list gives no slots, so the provider is
                    // still imported but without logins and listed in `redacted`.
                    Vault.decrypt(passphrase, sp.logins)
                        ?.let { runCatching { json.decodeFromString<List<SyncLogin>>(it) }.getOrNull() }
                        .orEmpty()
                else emptyList()
            val existing = config.providers.firstOrNull { it.serviceKey == sp.serviceKey }
            if (existing == null) {
                // The first shared slot becomes the provider's main login (label defaults to
                // "Main"), and the remaining slots become extra logins.
                val first = slots.firstOrNull()
                // Import every login slot the other client shared, not just the first.
                config = config.withProvider(ProviderConfig(
                    id = newProviderId(), name = sp.name, type = sp.type, host = sp.host,
                    username = first?.username.orEmpty(), password = first?.password.orEmpty(),
                    m3uUrl = sp.m3uUrl, loginLabel = first?.label ?: "Main", otherLogins = slots.drop(1).map {
                        ProviderLogin(it.label, it.username, it.password)
                    }))
                importedProviders++
                if (first == null) redacted += sp.name
            } else {
                // Merge the shared slots into the existing provider.
                var merged: ProviderConfig = existing
                for (s in slots) {
                    merged = merged.withAddedLogin(ProviderLogin(s.label, s.username, s.password))
                }
                // The config is replaced only when at least one slot actually changed the
                // provider.
                if (merged != existing) config = config.withProvider(merged)
            }
        }

        // Translate between local provider ids and portable ids so profiles synced from another device find their
        // provider here.
        val providers = config.providers
        // Built after the provider imports above, so profiles that point at a newly imported
        // provider still resolve.
        val toPortableId: (String) -> String? = { pid -> providers.firstOrNull { it.id == pid }?.let { portableId(it) } }
        val toLocalId: (String) -> String? = { sid -> providers.firstOrNull { portableId(it) == sid }?.id }

        var imported = 0
        // Remote ids come first, then local-only ids; `distinct` keeps one entry for ids on both
        // sides.
        val mergedProfiles = (household?.profileIds.orEmpty() + config.profiles.map { it.id }).distinct()
        val toExport = ArrayList<Profile>()
        for (id in mergedProfiles) {
            val local = config.profiles.firstOrNull { it.id == id }
            // A missing or undecodable profile file counts as absent, so the local copy is
            // exported again.
            val remote = readProfile(id)?.remapProviders(toLocalId)
            when {
                remote == null -> if (local != null) toExport += local // local-only: exported below
                local == null -> { config = config.withProfile(remote); imported++ } // new from another device
                else -> {
                    // On equal `changedMs` the local profile wins.
                    val winner = if (remote.changedMs > local.changedMs) remote else local
                    // If local wins, local favourites keep their order and remote ones with new
                    // keys are appended, capped at 200. For example, 150 local and 100 remote with
                    // 30 shared keys give 220, cut to 200.
                    val merged = winner.copy(
                        progress = mergeProgress(local.progress, remote.progress),
                        vodFavorites = if (winner === local) (local.vodFavorites + remote.vodFavorites.filter { r -> local.vodFavorites.none { it.key == r.key } }).take(200)
                        else remote.vodFavorites,
                    )
                    if (merged != local) { config = config.withProfile(merged); imported++ }
                    // A profile can be both imported here and exported, when the merge differs
                    // from both sides.
                    if (merged != remote) toExport += merged
                }
            }
        }

        // Export the profiles the remote side is missing or holds in an older form.
        var exported = 0
        for (p in toExport) {
            store.write("profile-${p.id}.json", json.encodeToString(SyncProfileFile(p.remapProviders(toPortableId))).toByteArray())
            exported++
        }

        // Publish logins only for providers with a service key and a username; otherwise keep what was stored.
        val outboundProviders = providers.filter { it.serviceKey.isNotEmpty() }.map { c ->
            SyncProvider(
                serviceKey = c.serviceKey, name = c.name, type = c.type, host = c.host, m3uUrl = c.m3uUrl,
                logins = when {
                    clearRemoteLogins -> ""
                    // Without a passphrase or username, the stored ciphertext is republished
                    // unchanged.
                    !shareLogins || c.username.isEmpty() -> household?.providers?.firstOrNull { it.serviceKey == c.serviceKey }?.logins.orEmpty()
                    else -> logins(c)
                },
            )
        }
        // Cleared logins drop the verifier; otherwise keep the existing one or create it when a passphrase is set.
        val newCheck = if (clearRemoteLogins) null else check ?: if (shareLogins) Vault.encrypt(passphrase, CHECK_TEXT) else null
        // Skip the household write when profile ids, provider membership and login slots are unchanged.
        val old = household
        val newMergedIds = mergedProfiles
        val oldSk = old?.providers?.map { it.serviceKey }?.toSet() ?: emptySet()
        val newSk = outboundProviders.map { it.serviceKey }.toSet()
        val oldLogins = old?.providers?.associate {
            // Without a readable verifier, the stored strings are compared as they are.
            it.serviceKey to if (canReadLogins) Vault.decrypt(passphrase, it.logins) else it.logins
        } ?: emptyMap()
        val newLogins = providers.filter { it.serviceKey.isNotEmpty() }.associate { c ->
            c.serviceKey to when {
                // Mirrors the fallback in `outboundProviders`, so a republished entry compares
                // equal to the stored one.
                !shareLogins || c.username.isEmpty() -> oldLogins[c.serviceKey]
                else -> loginsPlain(c)
            }
        }
        val nextHousehold = Household(check = newCheck, providers = outboundProviders, profileIds = mergedProfiles)
        val membersUnchanged = old != null && old.profileIds == newMergedIds && oldSk == newSk &&
            // Login slots are compared as plaintext, not ciphertext.
            (!shareLogins || oldLogins == newLogins)
        // In clear-login mode, do not skip the write while the remote vault still
        // carries a check or any persisted credential — we must rewrite to blank it.
        val clearVaultStillPresent = clearRemoteLogins && old != null &&
            (old.check != null || old.providers.any { it.logins.isNotEmpty() })
        // A passphrase with no stored verifier forces a write so that `newCheck` is published.
        val authChanged = shareLogins && old?.check == null
        val noCredentialState = !clearVaultStillPresent && !authChanged
        if (!(noCredentialState && membersUnchanged)) {
            store.write(HOUSEHOLD, json.encodeToString(nextHousehold).toByteArray())
        }
        return SyncResult(SyncStatus.OK, config, imported, exported, importedProviders, redacted)
    }

    // A read or parse failure yields null, which is treated like a first sync: there is no
    // verifier check, and every local profile is exported.
    private fun readHousehold(): Household? =
        store.read(HOUSEHOLD)?.let { runCatching { json.decodeFromString<Household>(it.decodeToString()) }.getOrNull() }

    private fun readProfile(id: String): Profile? =
        store.read("profile-$id.json")?.let { runCatching { json.decodeFromString<SyncProfileFile>(it.decodeToString()).profile }.getOrNull() }

    private fun loginsPlain(p: ProviderConfig): String =
        json.encodeToString(p.allLogins.map { SyncLogin(it.label, it.username, it.password) })

    private fun logins(p: ProviderConfig): String = Vault.encrypt(passphrase, loginsPlain(p))

    // Per-key union keeping the newest entry; cap at 80. Same key from two devices → latest updatedMs wins.
    private fun mergeProgress(a: List<WatchProgress>, b: List<WatchProgress>): List<WatchProgress> =
        (a + b).groupBy { it.key }.map { (_, xs) -> xs.maxBy { it.updatedMs } }
            .sortedByDescending { it.updatedMs }.take(Profile.MAX_PROGRESS)

    companion object {
        private const val CHECK_TEXT = "selnovan-sync-ok" // the household verifies this to catch a wrong passphrase
        const val HOUSEHOLD = "selnovan-household.json"
    }
}
