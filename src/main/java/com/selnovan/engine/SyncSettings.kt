package com.selnovan.engine

import kotlinx.serialization.Serializable

@Serializable
data class SyncSettings(
    val cloud: String = "google",
    val refreshToken: String = "",
    val passphrase: String = "",
    val lastSyncMs: Long = 0L,
    // auto-sync on/off
    val auto: Boolean = true,
    // what gets synced:
    //   "" = not decided yet · "yes" = logins too · "auto" = logins, auto-encrypted
    val logins: String = "",
) {
    val decided: Boolean get() = logins.isNotEmpty() || passphrase.isNotEmpty()
    val sharesLogins: Boolean get() = passphrase.isNotEmpty() || logins == "auto"
    // the passphrase consent actually encrypts with — auto mint, or the user's own
    val effectivePassphrase: String
        get() = if (logins == "auto") AUTO_PASSPHRASE else passphrase
    // ready = consent given AND (if a passphrase is needed) one exists
    val ready: Boolean get() = decided && (logins != "yes" || passphrase.isNotEmpty())

    companion object {
        // the minted key for auto logins sync
        const val AUTO_PASSPHRASE = "selnovan-sync-without-passphrase-v1"
    }
}
