package com.selnovan.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.selnovan.engine.KidsPolicy
import com.selnovan.player.AppController
import java.time.ZoneId

// Profile and parental sections of the settings screen: the current profile details,
// the kids profile list with its daily usage, and the parent PIN unlock flow.

@Composable
private fun ProfilesSection(
    controller: AppController,
    fr: (String) -> FocusRequester,
    onEditProfile: () -> Unit,
) {
    val profile = controller.profile
    GroupLabel("Current profile")
    InfoRow("Name", profile?.name.orEmpty() + if (profile?.isKids == true) "  (kids)" else "")
    InfoRow("PIN", if (profile?.hasPin == true) "On" else "Off")
    if (profile?.isKids == true) {
        NoteText("This is a kids profile. A parent changes it under Parental controls.")
    } else {
        SettingRow(
            title = "Edit this profile",
            modifier = Modifier.focusRequester(fr("edit-profile")),
            subtitle = "Name, colour and PIN",
            onClick = onEditProfile,
        )
    }
    SettingRow(
        title = "Switch profile",
        modifier = Modifier.focusRequester(fr("switch")),
        onClick = { controller.switchProfile() },
    )
}

@Composable
private fun ParentalSection(
    controller: AppController,
    fr: (String) -> FocusRequester,
    onUnlock: () -> Unit,
    onAddKids: () -> Unit,
    onEditKid: (String) -> Unit,
) {
    val profile = controller.profile

    // Nothing here changes data unless a parent is in charge:
    //  - no adult has a PIN  -> anyone on an adult profile is a parent
    //  - an adult has a PIN  -> only the PIN unlocks this
    //  - the signed-in profile is kids -> always locked
    val noPinSet = !controller.canVerifyParent && profile?.isKids != true
    // With canVerifyParent false there is no PIN to check, so a kids profile gets no unlock offer
    // and stops here.
    val locked = !controller.canVerifyParent && profile?.isKids == true

    if (locked) {
        NoteText("Settings are managed by an adult profile.")
        return
    }
    // The PIN prompt is skipped once unlocked, or when there is no PIN to ask for.
    if (!controller.parentUnlocked && !noPinSet) {
        NoteText("Kids profiles, their channels, time limits and bedtime are managed by a parent.")
        SettingRow(
            title = "Unlock with a parent PIN",
            modifier = Modifier.focusRequester(fr("unlock")),
            subtitle = "Any adult profile's PIN works",
            onClick = onUnlock,
        )
        return
    }

    GroupLabel("Kids profiles")
    if (noPinSet) {
        NoteText(
            "No profile has a PIN, so anyone using an adult profile can change these settings. " +
                "Add a PIN to your profile (Profiles > Edit this profile) to protect them.",
        )
    }
    val kids = controller.config.profiles.filter { it.isKids }
    if (kids.isEmpty()) {
        NoteText("No kids profiles yet.")
    }
    // Worked out once per composition in the device time zone, so every kid row is measured
    // against the same day.
    val today = KidsPolicy.today(System.currentTimeMillis(), ZoneId.systemDefault())
    kids.forEach { kid ->
        val usedMin = KidsPolicy.usedTodaySec(kid, today) / 60
        ValueRow(
            title = kid.name,
            value = "Today: $usedMin min",
            subtitle = KidsPolicy.limitsSummary(kid),
            onClick = { onEditKid(kid.id) },
            modifier = Modifier.focusRequester(fr("kid-${kid.id}")),
        )
    }
    SettingRow(
        title = "Add a kids profile",
        modifier = Modifier.focusRequester(fr("add-kids")),
        onClick = onAddKids,
    )
    // Without any PIN there is nothing to enter for extra time, so that sentence is left out.
    NoteText(
        "When time is up or it is bedtime, the kids profile is locked." +
            if (noPinSet) "" else " A parent PIN gives 30 more minutes.",
    )
}
