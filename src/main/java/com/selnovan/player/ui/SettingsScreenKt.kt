package com.selnovan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.player.AppController
import com.selnovan.player.Tab
import kotlinx.coroutines.delay

private const val SHOW_DROPBOX = true

@Composable
fun SettingsScreen(ctrl: AppController) {
    val profile = ctrl.profile
    // Relock Settings when leaving it.
    DisposableEffect(Unit) { onDispose { ctrl.settingsUnlocked = false } }
    // Mark Settings as on screen while it is composed.
    DisposableEffect(Unit) {
        // Set in an effect rather than during composition, so the flag never changes on a pass
        // that is thrown away.
        SettingsEntry.attached = true
        onDispose { SettingsEntry.attached = false }
    }
    // A kids profile needs the parent PIN before Settings opens.
    if (profile?.isKids == true && !ctrl.settingsUnlocked) {
        // Both unlock flags are set, so Parental controls does not ask for the PIN again in this
        // visit. With no profile, neither gate applies.
        ParentGate(ctrl, "Settings are locked", onBack = {
            ctrl.tab = Tab.HOME
        }, onDone = {
            ctrl.settingsUnlocked = true
            ctrl.parentUnlocked = true
        })
        // Nothing below is composed while a gate shows. The two effects above are declared first,
        // so they still run, and leaving from a gate still relocks.
        return
    }
    // Profile PIN guards the whole Settings area.
    if (profile?.hasPin == true && !ctrl.settingsUnlocked) {
        PinPad(
            title = "Settings are locked",
            subtitle = "Enter the PIN for ${profile.name}",
            lockedSeconds = { ctrl.pinAttempts.secondsLocked(profile.id) },
            onBack = { ctrl.tab = Tab.HOME },
            onCheck = { entry ->
                if (profile.checkPin(entry)) {
                    ctrl.pinAttempts.recordRight(profile.id)
                    ctrl.settingsUnlocked = true
                    // null tells PinPad the entry was accepted. Any string is shown as the error.
                    null
                } else {
                    ctrl.pinAttempts.recordWrong(profile.id)
                    // Read after recordWrong, so the attempt just made counts toward the lockout.
                    val wait = ctrl.pinAttempts.secondsLocked(profile.id)
                    if (wait > 0) "Too many wrong tries. Wait $wait seconds." else "Wrong PIN. Try again."
                }
            },
        )
        return
    }

    val config = ctrl.config
    // With no providers added the Live playlist section is left out; a selected section that is
    // no longer listed falls back to General.
    val sections = Section.entries.filterNot { config.providers.isEmpty() && it == Section.LIVE }
    var selected by remember { mutableStateOf(Section.GENERAL) }
    // selected itself is kept, so when providers appear again the Live section returns already
    // chosen.
    val section = if (selected in sections) selected else Section.GENERAL
    var live by remember { mutableStateOf(false) }
    // Modal state for the choice dialog. null = closed.
    var pick by remember { mutableStateOf<Pick?>(null) }
    // Which settings row opened the dialog, so closing puts focus back on it.
    var lastKey by remember { mutableStateOf<String?>(null) }
    // Id -> requester for the setting rows, so focus can return to the row that opened a dialog.
    val reqs = remember { HashMap<String, FocusRequester>() }
    // Edit dialog for the current profile.
    var editing by remember { mutableStateOf(false) }
    // Parental-controls gate: which action is asking for a PIN before it runs (null = closed).
    var parentAsk by remember { mutableStateOf<String?>(null) }
    // Which kids profile to edit (null = closed, "new" = creating a new kids profile).
    var kidsDialog by remember { mutableStateOf<String?>(null) }
    // Which provider we're adding a login to (null = closed).
    var addLogin by remember { mutableStateOf<String?>(null) }
    val firstFocus = remember { FocusRequester() }
    val content = remember { FocusRequester() }

    // Requester for a settings row, made on first use.
    fun req(id: String): FocusRequester = reqs.getOrPut(id) { FocusRequester() }

    // Opens the choice dialog and remembers which row asked for it.
    fun open(
        title: String,
        subtitle: String,
        choices: List<Choice>,
        current: String,
        lastFocusKey: String?,
        onPick: (String) -> Unit,
    ) {
        // lastKey is set before pick, so it is already in place when the dialog closes and the
        // effect below runs.
        lastKey = lastFocusKey
        pick = Pick(
            title = title,
            subtitle = subtitle,
            choices = choices,
            selectedId = current,
            onPick = onPick,
        )
    }

    // Once every dialog is closed, put focus back on the setting that opened it: wait a moment
    // for the row to lay out, then fall back to the content column, then to the sidebar entry.
    LaunchedEffect(pick, editing, kidsDialog, parentAsk, addLogin) {
        // Every dialog flag is an effect key, so closing the last one restarts this effect and it
        // goes on past this check. While any dialog is still open, focus is left alone.
        if (pick != null || editing || kidsDialog != null || parentAsk != null || addLogin != null) return@LaunchedEffect
        // lastKey is never cleared, so later dialog closes keep returning focus to the same row
        // until another row replaces it.
        val key = lastKey ?: return@LaunchedEffect
        // Without this wait the row may not be laid out yet after the dialog leaves, and its
        // requester would fail.
        delay(80)
        // requestFocus throws if the requester is not attached to a node, as when the row lives in
        // another section, so each attempt is wrapped and a failure falls through to the next
        // target.
        if (!runCatching { req(key).requestFocus() }.getOrDefault(false)) {
            if (!runCatching { content.requestFocus() }.getOrDefault(false))
                runCatching { SettingsEntry.requester.requestFocus() }
        }
    }

    // The Box lets the dialogs composed after the Row draw over it.
    Box(Modifier.fillMaxSize()) {
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // Sidebar
        Column(
            Modifier
                .width(290.dp)
                .fillMaxHeight()
                .background(Color.White.copy(alpha = 0.03f))
                .padding(top = 24.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "SETTINGS",
                color = TextDim,
                fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp,
                modifier = Modifier.padding(start = 24.dp, bottom = 10.dp),
            )
            // The first entry gets firstFocus. Only the active entry carries
            // SettingsEntry.requester, so that requester always points at the current section.
            sections.forEachIndexed { i, sec ->
                SideItem(
                    sec.label,
                    sec.hint,
                    section == sec,
                    // Moves focus into the content column.
                    { content.requestFocus() },
                    (if (i == 0) Modifier.focusRequester(firstFocus) else Modifier)
                        // Remember the active row so entering Settings lands where you left it.
                        .then(if (section == sec) Modifier.focusRequester(SettingsEntry.requester) else Modifier),
                ) {
                    selected = sec
                    // Reset so the Live section always opens in its default state after a section
                    // switch.
                    live = false
                }
            }
        }
        // Content -- scrolls so no section is cut off. Left goes back to the active sidebar
        // entry; Down and Right stay inside the column.
        Column(
            Modifier
                .weight(1f).fillMaxHeight()
                .focusRequester(content)
                .focusGroup()
                .focusProperties {
                    // Left goes to the active sidebar entry rather than the geometrically nearest
                    // one. Cancel keeps Down at the bottom and Right at the edge inside the
                    // column. Up uses the default search.
                    exit = { dir ->
                        when (dir) {
                            FocusDirection.Left -> SettingsEntry.requester
                            FocusDirection.Down -> FocusRequester.Cancel
                            FocusDirection.Right -> FocusRequester.Cancel
                            else -> FocusRequester.Default
                        }
                    }
                }
                .verticalScroll(rememberScrollState())
                .padding(start = 32.dp, end = 48.dp, top = 22.dp, bottom = 40.dp),
        ) {
            Text(section.label, color = Color.White, fontSize = 26.sp,
                fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 20.dp))
            Spacer(Modifier.height(4.dp))

            when (section) {
                Section.GENERAL -> GeneralSection(ctrl, config, ::req, ::open)
                Section.PLAYBACK -> PlaybackSection(ctrl, config, ::req, ::open)
                Section.LIVE -> LiveSection(
                    ctrl, config, live, { live = it }, ::req, ::open
                )
                Section.SOURCES -> SourcesSection(
                    ctrl,
                    ::req,
                    ::open,
                    onAddLogin = { lastKey = "prov-$it"; addLogin = it },
                )
                Section.SYNC -> SyncSection(ctrl, ::req, ::open)
                Section.PROFILES -> ProfilesSection(
                    ctrl,
                    ::req,
                    onEdit = { lastKey = "edit-profile"; editing = true },
                )
                Section.PARENTAL -> ParentalSection(
                    ctrl,
                    ::req,
                    onChange = { lastKey = "unlock"; parentAsk = "unlock" },
                    onAddKids = { lastKey = "add-kids"; kidsDialog = "new" },
                    onKids = { id -> lastKey = "kid-$id"; kidsDialog = id },
                )
                Section.ABOUT -> AboutSection(ctrl, ::req, ::open)
            }
        }
    }
    // Choice popup.
    pick?.let { p ->
        ChoiceDialog(
            title = p.title,
            choices = p.choices,
            selectedId = p.selectedId,
            onPick = { p.onPick(it) },
            onDone = { if (pick == p) pick = null },
            subtitle = p.subtitle,
        )
    }

    // Edit an existing profile (name / avatar / PIN).
    if (editing) {
        profile?.let { cur ->
            ProfileEditDialog(ctrl, cur.id) { editing = false }
        }
    }

    // Parental-controls PIN gate before the chosen action runs.
    parentAsk?.let { what ->
        ParentGate(
            ctrl,
            when (what) {
                "unlock" -> "Parental controls"
                "new" -> "Add a kids profile"
                else -> "Change kids profile"
            },
            onBack = { parentAsk = null },
            // The PIN only proves who you are; `what` still knows which action brought you here.
            onDone = {
                if (what == "unlock") ctrl.parentUnlocked = true
                else kidsDialog = what
                parentAsk = null
            },
        )
    }

    // Cloud sign-in dialogs.
    when (val ui = ctrl.cloudUi) {
        is AppController.CloudUi.SigningIn -> CloudCodeDialog(ui.login) { ctrl.cancelCloudLogin() }
        is AppController.CloudUi.DropboxCode -> DropboxCodeDialog(
            url = ui.url,
            msg = ctrl.cloudMessage,
            onFinish = { ctrl.finishDropboxOnDevice(it) },
            onCancel = { ctrl.cancelCloudLogin() },
        )
        AppController.CloudUi.AskLogins -> AskLoginsDialog(
            restore = { ctrl.chooseLoginSharing(true) },
            restorePlay = { ctrl.chooseLoginSharing(true, false) },
            skip = { ctrl.chooseLoginSharing(false) },
            // Backing out cancels the sign in.
            onDismiss = { ctrl.cancelCloudLogin() },
        )
        AppController.CloudUi.NeedPassphrase -> PassphraseDialog(
            msg = ctrl.cloudMessage,
            onSubmit = { ctrl.setCloudPassphrase(it) },
            onCancel = { ctrl.cancelCloudLogin() },
        )
        else -> {}
    }

    // Log in to an existing provider.
    addLogin
        ?.let { id -> ctrl.config.providers.firstOrNull { it.id == id } }
        ?.let { p ->
            LoginDialog(
                providerName = p.name,
                onLogin = { url, user, pass -> ctrl.addProviderLogin(p.id, url, user, pass) },
                onDone = { addLogin = null },
            )
        } ?: run { if (addLogin != null) addLogin = null }

    // Kids profile edit / create.
    kidsDialog?.let { p ->
        KidsProfileDialog(ctrl, if (p == "new") null else p, { kidsDialog = null })
    }
    } // Box
}
