package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * One streaming server the user can switch between.
 *
 * [enabled] is a soft toggle: a disabled provider keeps its credentials and
 * definition instead of being deleted.
 *
 * [otherLogins] holds any ADDITIONAL Xtream logins for this same server, so
 * several accounts on one host form one merged provider with a login you flip.
 * Empty by default, so every single-login config is unchanged.
 */
@Serializable
data class ProviderConfig(
    val id: String,
    val name: String,
    val type: ProviderType,
    val host: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = "",
    val isDefault: Boolean = false,
    val enabled: Boolean = true,
    // Label of the currently selected login.
    val loginLabel: String = "Main",
    val otherLogins: List<ProviderLogin> = emptyList(),
) {
    /** Dedupe key for the service. Xtream keys by host, M3U by its URL. */
    val serviceKey: String
        get() = ServiceKey.of(if (type == ProviderType.XTREAM) host else m3uUrl)

    /** Every login for this server, selected one first. A single-login provider
     *  yields just itself, so code that iterates [allLogins] handles both. */
    val allLogins: List<ProviderLogin>
        get() = listOf(ProviderLogin(loginLabel, username, password)) + otherLogins

    /** Fold another login in (dedup by non-empty username). */
    fun withAddedLogin(login: ProviderLogin): ProviderConfig {
        // Checked against allLogins, so a login matching the selected one is ignored too; blank
        // usernames never count as duplicates, so several can be added.
        if (allLogins.any { it.username == login.username && it.username.isNotEmpty() }) return this
        return copy(otherLogins = otherLogins + login)
    }

    /** Make [index] of [otherLogins] the SELECTED login, swapping the current one
     *  into the alternates so nothing is lost. An out-of-range index returns this
     *  config unchanged. */
    fun usingLogin(index: Int): ProviderConfig {
        // The index is into otherLogins, so allLogins index i + 1.
        val target = otherLogins.getOrNull(index) ?: return this
        val currentAsAlt = ProviderLogin(loginLabel, username, password)
        // The old selection takes the target's slot, so other indexes stay put and calling
        // usingLogin with the same index switches back. With selected A and others [B, C],
        // usingLogin(1) selects C and leaves others as [B, A].
        val newOthers = otherLogins.toMutableList().also { it[index] = currentAsAlt }
        return copy(username = target.username, password = target.password,
            loginLabel = target.label, otherLogins = newOthers)
    }

    /** Drop the additional login at [index]; the selected login is untouched. */
    fun withoutOtherLogin(index: Int): ProviderConfig =
        copy(otherLogins = otherLogins.filterIndexed { i, _ -> i != index })
}
