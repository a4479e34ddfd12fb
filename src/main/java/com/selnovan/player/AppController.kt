package com.selnovan.player

import com.selnovan.engine.AccountInfo
import com.selnovan.engine.ProviderConfig
import com.selnovan.engine.ProviderType
import com.selnovan.engine.SyncResult
import com.selnovan.engine.SyncStatus

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* ======================= Cloud sync ============================ */

/** Sync profiles and providers with the cloud store; [userAsked] shows progress and toasts the outcome. */
fun AppController.syncNow(userAsked: Boolean) {
    val s = config.sync ?: return
    scope.launch {
        if (userAsked) cloudUi = AppController.CloudUi.Working
        try {
            val before = config
            val store = store(s)
            // Snapshot the flag before syncing; it is cleared only after a sync that returns, so a
            // failed sync retries the clear next time.
            val clearLogins = clearLoginsNext
            val result: SyncResult = withContext(Dispatchers.IO) { store.sync(before, s, clearLogins) }
            if (clearLogins) clearLoginsNext = false
            if (result.status == SyncStatus.WRONG_PASSPHRASE) {
                cloudMessage = if (s.logins == "auto")
                    "Your other TV locks its IPTV logins with a passphrase. Enter it to share them."
                else
                    "That passphrase does not match the one used on your other TV."
                // The stored passphrase is cleared and logins set to "yes" before the user is
                // asked for it again.
                commit(config.copy(sync = s.copy(passphrase = "", logins = "yes")), false)
                cloudUi = AppController.CloudUi.NeedPassphrase
                return@launch
            }
            // Only take the synced config if nothing changed locally while the sync ran.
            val base = if (config == before) result.config else config
            // Take sync settings from the current config, since they may have changed while the
            // sync ran.
            commit(base.copy(sync = (config.sync ?: s).copy(lastSyncMs = System.currentTimeMillis())), false)
            cloudMessage = null
            if (userAsked) {
                toast(
                    if (result.pulledProfiles + result.pushedProfiles + result.addedProviders == 0) "Already up to date"
                    else "Synced: " + result.pulledProfiles + " received, " + result.pushedProfiles + " sent"
                )
            }
            if (result.addedProviders > 0) {
                // Providers were added, so the loaded catalog drops to Idle before ensureCatalog
                // runs.
                catalogState = CatalogState.Idle
                ensureCatalog()
            }
            if (result.needLogin.isNotEmpty()) {
                cloudMessage = "Type your IPTV login on this TV for: " +
                    result.needLogin.joinToString(", ") + " (Settings > Sources)."
                toast(cloudMessage!!)
            }
            if (result.pulledProfiles > 0) {
                val current = profile
                if (current != null) {
                    // Swap in the pulled copy of the open profile, matched by id; if it is gone,
                    // the old one stays.
                    config.profiles.firstOrNull { it.id == current.id }?.let { profile = it }
                }
            }
        } catch (e: CancellationException) {
            // Rethrow so cancellation is not reported as a sync failure.
            throw e
        } catch (e: Exception) {
            cloudMessage = AppController.friendly(e)
            if (userAsked) toast(cloudMessage ?: "Sync failed")
        } finally {
            // Only Working is reset, so NeedPassphrase set above survives this block.
            if (cloudUi == AppController.CloudUi.Working) cloudUi = AppController.CloudUi.Idle
        }
    }
}

/* ======================= Provider login ======================== */

/** Check an Xtream login; on success remember its account info and connection limit. */
suspend fun AppController.testLogin(p: ProviderConfig): Result<AccountInfo?> = withContext(Dispatchers.IO) {
    try {
        // Other provider types succeed with null and make no network call.
        if (p.type == ProviderType.XTREAM) {
            val info = app.catalog.xtreamClient(p).accountInfo()
            accounts[p.id] = info
            app.guard.setLimit(p.id, info.maxConnections)
            Result.success(info)
        } else {
            Result.success(null)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
