package com.selnovan.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.selnovan.player.AppController

// The cloud sync section of the settings screen. It shows the sync status,
// the login-sharing choices, the cloud account connectors and the explanatory rows under them.

// --- SYNC ---
@Composable
private fun SyncSection(controller: AppController, fr: (String) -> FocusRequester,
    promptChoice: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit) {
    val sync = controller.config.sync
    // A sync config that exists but is not yet decided counts as not connected, so it gets the
    // connect screen below.
    val connected = sync != null && sync.decided
    // Repeating the null check lets the compiler treat sync as non-null inside this branch; the
    // local val connected alone does not guarantee that.
    if (connected && sync != null) {
        GroupLabel("Status")
        InfoRow("Cloud", controller.cloudName + " - connected")
        // A zero timestamp means no sync has finished yet. Otherwise the time reads like "14:07",
        // or "2:07 PM" when the 24-hour clock is off, and month names follow the device locale.
        val last = if (sync.lastSyncMs == 0L) "Not yet"
            else java.text.SimpleDateFormat(
                if (controller.config.clock24) "d MMM HH:mm" else "d MMM h:mm a",
                java.util.Locale.getDefault()).format(java.util.Date(sync.lastSyncMs))
        InfoRow("Last sync", last)
        controller.cloudMessage?.let { InfoRow("Note", it) }
        // With no providers, the login rows are hidden entirely, whatever sync.logins holds.
        if (controller.config.providers.isEmpty()) {
            // No IPTV source yet, so there are no logins to share.
        } else if (sync.logins == "yes" && sync.passphrase.isEmpty()) {
            SettingRow("Enter your sync passphrase", modifier = Modifier.focusRequester(fr("sync-pass")),
                supporting = "Needed to share and read your IPTV logins. Until then only the rest syncs.") {
                controller.startSharingLogins()
            }
        } else if (sync.sharesLogins) {
            // Only "auto" gets the no-passphrase label; any other sharing value reads as plain
            // "Shared".
            val protection = if (sync.logins == "auto") "Shared, no passphrase" else "Shared"
            // Only one of the three login branches renders at a time, so this row and the "Not
            // shared" row can share the "sync-logins" focus key without clashing.
            ValueRow("IPTV logins", protection, modifier = Modifier.focusRequester(fr("sync-logins")),
                supporting = if (sync.logins == "auto")
                    "Locked only by the app: anyone who can open your cloud account could read them."
                else
                    "Locked with your passphrase. If you forget it there is no reset.",
                onClick = {
                    promptChoice("sync-logins", "Stop sharing your IPTV logins?", listOf(
                        Choice("keep", "Keep sharing"),
                        Choice("stop", "Stop sharing",
                            "Removes the logins from your cloud. Other TVs will ask you to type them. Profiles keep syncing."),
                    ), "keep", null) { v ->
                        if (v == "stop") controller.stopSharingLogins()
                    }
                })
        } else {
            ValueRow("IPTV logins", "Not shared", modifier = Modifier.focusRequester(fr("sync-logins")),
                supporting = "Each TV needs your IPTV username and password typed once. Choose to share them to skip that.",
                onClick = {
                    promptChoice("sync-logins", "Share your IPTV logins?", listOf(
                        Choice("pass", "Yes, with a passphrase (safest)", "You must remember it: there is no reset."),
                        Choice("auto", "Yes, without a passphrase (easier)",
                            "Nothing to remember, but anyone who can open your cloud account could read them."),
                        Choice("no", "No"),
                    ), "no", null) { v ->
                        when (v) {
                            "pass" -> controller.startSharingLogins()
                            "auto" -> controller.chooseLoginSharing(true, false)
                        }
                    }
                })
        }
        SettingRow("Sync now",
            Modifier.focusRequester(fr("sync-now")),
            "Sends this TV's profiles, favorites and positions to your " + controller.cloudName +
                " and brings in what other TVs saved") { controller.syncNow(true) }
        ToggleRow("Sync automatically", sync.auto, { controller.setAutoSync(it) },
            Modifier.focusRequester(fr("sync-auto")),
            supporting = "At start and shortly after you change something")
        SettingRow("Disconnect",
            Modifier.focusRequester(fr("sync-off")),
            supporting = "Stops syncing. Profiles stay on this TV and the files stay in your Drive.",
            destructive = true) { controller.disconnectCloud() }
    } else {
        // This branch also covers a sync config that exists but is undecided, so the "Problem"
        // note can appear there too.
        GroupLabel("Status")
        ReadRow("Not connected",
            "Connect your Google Drive or Dropbox and any TV you sign in on shows the same profiles, favorites, kids rules and \"continue watching\". Selnovan keeps its files in YOUR cloud (a folder called \"Selnovan Sync\" in Google Drive, or the app folder in Dropbox).",
            modifier = Modifier.focusRequester(fr("sync-status")))
        controller.cloudMessage?.let { InfoRow("Problem", it) }
    }
    GroupLabel("Cloud account")
    // The connectors are offered only while no cloud is connected.
    if (!connected) {
        // When unavailable, the row is still shown but disabled, so the reason stays visible.
        SettingRow("Google Drive", modifier = Modifier.focusRequester(fr("cloud-google")),
            supporting = if (controller.cloudAvailable) "Shows a code; you type it on your phone"
                else "Not set up in this build",
            enabled = controller.cloudAvailable) { controller.startCloudLogin() }
    }
    if (!connected) {
        SettingRow("Dropbox", modifier = Modifier.focusRequester(fr("cloud-dropbox")),
            supporting = if (controller.dropboxAvailable) "Scan a QR code, then type the code Dropbox shows (long)"
                else "Not set up in this build",
            enabled = controller.dropboxAvailable) { controller.startDropboxLogin() }
    }
    GroupLabel("How it works")
    ReadRow("Your own cloud, nothing on our side",
        "Pick your cloud on a new TV, approve the short code once on your phone, and Selnovan keeps one small private file in YOUR drive. There is no Selnovan server and no Selnovan account.")
    ReadRow("What goes with you from TV to TV",
        "Profiles and their PINs (stored scrambled, never as the PIN itself), favorites, blocked items, kids rules, and where you stopped in movies, shows and books. Settings that depend on the TV, such as decoder, buffer and sound, stay on each TV.")
    ReadRow("One profile, one TV at a time",
        "Each profile is saved on its own, so two people can watch their own profiles on two TVs without overwriting each other. Switch TVs and you carry on where you stopped.")
    // These explanations follow the same providers check as the login rows above, so they appear
    // only when there are logins to talk about.
    if (controller.config.providers.isNotEmpty()) {
        ReadRow("Your IPTV logins",
            "You choose whether your IPTV logins travel too. They are locked, either with a passphrase of your own or with a key built into the app, so nobody who can see your drive can read them at a glance.")
        GroupLabel("Watching on several TVs")
        ReadRow("One login per TV that watches at the same time",
            "Most IPTV subscriptions allow one stream per login. If two TVs use the same login at once, the provider ends one of the streams. For separate viewing, add an extra login (usually called an additional line or connection) from your provider, on the same server.")
        ReadRow("Using several logins in Selnovan",
            "Open Settings > Sources, choose your provider, then Logins for other TVs and add the extra login. On each TV, select the login that TV should use. Favorites and profiles stay the same on every TV.")
    }
}
