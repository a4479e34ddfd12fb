package com.selnovan.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.selnovan.engine.CategoryKey
import com.selnovan.engine.ProviderType
import com.selnovan.player.AppController

// This part of the settings screen file holds the helpers that unblock countries, categories,
// channels and VOD items from the blocked list, and the sources section with its provider menus.

private fun blockedListUnblockCountry(controller: AppController, value: String) {
    controller.updateBlocks { it.unblockCountry(value) }
}

private fun blockedListUnblockCategory(controller: AppController, value: CategoryKey) {
    // A category is unblocked by its provider id and category id together.
    controller.updateBlocks { it.unblockCategory(value.providerId, value.categoryId) }
}

private fun blockedListUnblockChannel(controller: AppController, value: String) {
    controller.updateBlocks { it.unblockChannel(value) }
}

private fun blockedListUnblockLanguage(controller: AppController, value: String) {
    // Removing a language that is not blocked leaves the list unchanged.
    controller.updateProfile { it.copy(vodBlockedLangs = it.vodBlockedLangs - value) }
}

private fun blockedListUnblockVodItem(controller: AppController, value: String) {
    controller.updateProfile { it.copy(vodBlockedItems = it.vodBlockedItems - value) }
}

@Composable
private fun SourcesSection(
    controller: AppController,
    find: (String) -> FocusRequester,
    showMenu: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
    setupLogins: (String) -> Unit,
) {
    GroupLabel("Online sources")
    controller.config.providers.forEach { source ->
        val details = buildList {
            // The parts are joined with "  -  ", for example "Playlist  -  default  -  off".
            add(if (source.type == ProviderType.XTREAM) "Account login" else "Playlist")
            if (source.isDefault) add("default")
            if (!source.enabled) add("off")
            // The connection count is shown only when an account is known for this source.
            controller.account(source.id)?.let { add("${it.maxConnections} connection(s)") }
            // For an account source with no username, the login warning replaces the login label.
            if (source.type == ProviderType.XTREAM && source.username.isEmpty()) {
                add("NEEDS YOUR LOGIN on this TV")
            } else if (source.type == ProviderType.XTREAM) {
                // With two extra logins this reads "login: <label> (+2 more)".
                add("login: " + source.loginLabel +
                    (if (source.otherLogins.isNotEmpty()) " (+${source.otherLogins.size} more)" else ""))
            }
        }.joinToString("  -  ")
        // The same id keys this row's focus requester and is passed as the first argument to every
        // menu opened from this row, including the nested logins and remove menus.
        val id = "prov-${source.id}"
        ValueRow(source.name, if (source.enabled) "On" else "Off", modifier = Modifier.focusRequester(find(id)),
            hint = details,
            onClick = remember(source, showMenu, id, setupLogins, controller) { {
                val choices = buildList {
                    // This offer uses the same condition as the "NEEDS YOUR LOGIN" hint, so the
                    // hint and the menu agree.
                    if (source.type == ProviderType.XTREAM && source.username.isEmpty()) add(Choice("setlogin", "Type the login for this TV...", "Username and password from your provider"))
                    // Make default is offered only for a source that is on and not already the
                    // default.
                    if (!source.isDefault && source.enabled) add(Choice("default", "Make default"))
                    add(Choice("toggle", if (source.enabled) "Turn off" else "Turn on"))
                    if (source.type == ProviderType.XTREAM) add(Choice("logins", "Logins for other TVs...", "Same provider, one login per TV"))
                    add(Choice("remove", "Remove...", "Deletes this provider from the app"))
                }
                showMenu(id, source.name, choices, "", null) { value ->
                    when (value) {
                        "setlogin" -> setupLogins(source.id)
                        "default" -> controller.makeDefaultProvider(source.id)
                        "toggle" -> controller.setProviderEnabled(source.id, !source.enabled)
                        "logins" -> {
                            val opts = buildList {
                                add(Choice("cur", "${source.loginLabel}  (this TV uses it now)", source.username))
                                // The choice value carries the position in otherLogins, so "use-1"
                                // means the second extra login. It is parsed back with toInt
                                // below, so the index belongs to the list as it was when this menu
                                // was built.
                                source.otherLogins.forEachIndexed { i, l -> add(Choice("use-$i", "Use \"${l.label}\" on this TV", l.username)) }
                                add(Choice("add", "Add another login..."))
                                source.otherLogins.forEachIndexed { i, l -> add(Choice("rm-$i", "Remove \"${l.label}\"")) }
                            }
                            showMenu(id, "Logins for ${source.name}", opts, "cur", "Each login normally allows one TV at a time") { sel ->
                                when {
                                    sel == "add" -> {
                                        setupLogins(source.id)
                                    }
                                    // "cur" matches no branch, so picking the login already in use
                                    // does nothing.
                                    sel.startsWith("use-") -> {
                                        controller.useProviderLogin(source.id, sel.removePrefix("use-").toInt())
                                        controller.toast("This TV now uses that login")
                                    }
                                    // Same index encoding as "use-": "rm-0" removes the first
                                    // entry of otherLogins.
                                    sel.startsWith("rm-") -> controller.removeProviderLogin(source.id, sel.removePrefix("rm-").toInt())
                                }
                            }
                        }
                        "remove" -> {
                            val opts = listOf(Choice("no", "Keep it"), Choice("yes", "Yes, remove it"))
                            // Focus starts on "Keep it", and only "yes" removes the source.
                            showMenu(id, "Remove ${source.name}?", opts, "no", null) { v -> if (v == "yes") controller.removeProvider(source.id) }
                        }
                    }
                }
            } })
    }
    SettingRow("Add an online source", Modifier.focusRequester(find("addprov")), "Account login or playlist link",
        onClick = remember(controller) { { controller.openSetup(false) } })
    GroupLabel("Free sources")
    ToggleRow("Internet radio", controller.config.radio, remember(controller) { { v: Boolean -> controller.setRadio(v) } },
        hint = "Thousands of stations from every country. Needs nothing but the internet.")
    ToggleRow("Internet Archive", controller.config.archive, remember(controller) { { v: Boolean -> controller.setArchive(v) } },
        hint = "Classic films, old TV, cartoons, radio shows and concerts. Free, but not checked for age.")
    ToggleRow("Audiobooks", controller.config.audiobooks, remember(controller) { { v: Boolean -> controller.setAudiobooks(v) } },
        hint = "Thousands of free books read aloud (LibriVox). Pick up where you stopped.")
    ToggleRow("Podcasts", controller.config.podcasts, remember(controller) { { v: Boolean -> controller.setPodcasts(v) } },
        hint = "Millions of free shows. Follow the ones you like and pick up where you stopped.")
    if (controller.config.providers.size > 1) {
        GroupLabel("Several sources")
    }
    // Combining is offered only when there are at least two sources.
    if (controller.config.providers.size > 1) {
        ToggleRow("Combine all sources", controller.config.combineProviders,
            remember(controller) { { v: Boolean -> controller.setCombine(v) } },
            Modifier.focusRequester(find("combine")),
            hint = "One list from every source that is on. Off = only the default source.")
    }
}
