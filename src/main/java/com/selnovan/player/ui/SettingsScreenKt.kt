/*
 * Draws the settings screen as a sidebar of sections beside a scrolling content column, and hosts
 * every modal dialog those sections can open. SettingsScreen first passes the kids gate and the
 * profile PIN gate, then composes exactly one section function, handing it `req` (row id to
 * FocusRequester) and `open` (fills the single choice-dialog state). Before any dialog opens, a
 * row's key is stored in `lastKey`; a LaunchedEffect puts focus back on that row once all dialog
 * states are cleared. Sections change data only through AppController calls such as updateConfig,
 * updateBlocks and updateProfile, usually with copy lambdas, and the cloud sign-in dialogs follow
 * `ctrl.cloudUi`. Label helpers at the end turn enum and number values into display text.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.AppConfig
import com.selnovan.engine.BrowseStart
import com.selnovan.engine.BufferMode
import com.selnovan.engine.CategoryKey
import com.selnovan.engine.DecoderMode
import com.selnovan.engine.DeviceLogin
import com.selnovan.engine.KidsPolicy
import com.selnovan.engine.ProviderType
import com.selnovan.engine.StartScreen
import com.selnovan.engine.StreamFormat
import com.selnovan.engine.VodNames
import com.selnovan.player.AppController
import com.selnovan.player.CatalogState
import com.selnovan.player.NavSounds
import com.selnovan.player.Tab
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

private const val SHOW_DROPBOX = true

@Composable
fun SettingsScreen(ctrl: AppController) {
    // Read once per composition and may be null; with no profile, both gates below are skipped
    // because `profile?.isKids == true` and `profile?.hasPin == true` are then false.
    val profile = ctrl.profile
    // Relock Settings and Parental controls when leaving it.
    DisposableEffect(Unit) { onDispose { ctrl.settingsUnlocked = false; ctrl.parentUnlocked = false } }
    // Mark Settings as on screen while it is composed.
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition, not on every
        // recomposition, and the flag stays true while the user moves between sections.
        SettingsEntry.attached = true
        // Cleared when Settings leaves composition, for example after a gate's Cancel sets the tab
        // to HOME.
        onDispose { SettingsEntry.attached = false }
    }
    // A kids profile needs the parent PIN before Settings opens.
    if (profile?.isKids == true && !ctrl.settingsUnlocked) {
        // The kids check runs before the profile PIN check. Passing it sets both unlock flags, so
        // Parental controls also opens unlocked for the rest of this visit until the dispose above
        // clears them.
        ParentGate(ctrl, "Settings are locked", onCancel = {
            ctrl.tab = Tab.HOME
        }, onOk = {
            ctrl.settingsUnlocked = true
            ctrl.parentUnlocked = true
        })
        // Returning here skips every remember below, so the section, dialog and focus state are
        // created fresh only once a gate has been passed.
        return
    }
    // Profile PIN guards the whole Settings area.
    if (profile?.hasPin == true && !ctrl.settingsUnlocked) {
        // onSubmit returns null to accept the PIN, or a message string that the pad shows as the
        // error.
        PinPad(
            title = "Settings are locked",
            subtitle = "Enter the PIN for ${profile.name}",
            lockedSeconds = { ctrl.pinAttempts.secondsLocked(profile.id) },
            onCancel = { ctrl.tab = Tab.HOME },
            onSubmit = { entry ->
                if (profile.checkPin(entry)) {
                    // The success is recorded for this profile id before unlocking, so the attempt
                    // tracker sees the right try.
                    ctrl.pinAttempts.recordRight(profile.id)
                    // Setting this recomposes the screen past both gates. It is cleared again by
                    // the dispose effect above.
                    ctrl.settingsUnlocked = true
                    null
                } else {
                    // The wrong try is recorded first, so the lock time read on the next line
                    // already counts this attempt.
                    ctrl.pinAttempts.recordWrong(profile.id)
                    // A positive wait means the tracker has just locked this profile. For example,
                    // 30 gives "Too many wrong tries. Wait 30 seconds."
                    val wait = ctrl.pinAttempts.secondsLocked(profile.id)
                    // With no lock, the user just gets a retry message and the pad stays open.
                    if (wait > 0) "Too many wrong tries. Wait $wait seconds." else "Wrong PIN. Try again."
                }
            },
        )
        // As with the kids gate, nothing of the real screen composes until the PIN is accepted.
        return
    }

    // `config` is passed on to several sections. Some sections read `ctrl.config` directly
    // instead, which comes from the same controller.
    val config = ctrl.config
    // With no providers added the Live playlist section is left out; a selected section that is
    // no longer listed falls back to General.
    val sections = Section.entries.filterNot { config.providers.isEmpty() && it == Section.LIVE }
    // Survives recomposition but not leaving the screen. It keeps the user's choice even while
    // that section is filtered out.
    var selected by remember { mutableStateOf(Section.GENERAL) }
    // If Live was selected and the last provider is removed, Live is no longer listed, so General
    // shows while `selected` still holds Live. Adding a provider then brings Live back as the
    // shown section.
    val section = if (selected in sections) selected else Section.GENERAL
    // Switches the Live section between its normal rows and the blocked list. It is reset whenever
    // a sidebar entry is selected.
    var showBlocked by remember { mutableStateOf(false) }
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
    // Attached only to the first sidebar entry.
    val firstFocus = remember { FocusRequester() }
    // Attached to the content column. It is the target for Right from the sidebar and the middle
    // fallback when focus is restored.
    val content = remember { FocusRequester() }

    // Requester for a settings row, made on first use.
    fun req(id: String): FocusRequester = reqs.getOrPut(id) { FocusRequester() }

    // Opens the choice dialog and remembers which row asked for it.
    fun open(
        key: String,
        title: String,
        choices: List<Choice>,
        current: String,
        subtitle: String?,
        onPick: (String) -> Unit,
    ) {
        // Stored before the dialog state, so the focus-restore effect knows the row once this
        // dialog closes.
        lastKey = key
        // There is only one choice dialog at a time. A menu that opens another menu from its
        // onPick replaces this value, and the new dialog takes over.
        pick = Pick(key, title, choices, current, subtitle, onPick)
    }

    // Once every dialog is closed, put focus back on the setting that opened it: wait a moment
    // for the row to lay out, then fall back to the content column, then to the sidebar entry.
    LaunchedEffect(pick, editing, kidsDialog, parentAsk, addLogin) {
        // The effect restarts whenever any modal state changes. It does nothing while any of them
        // is still open, so focus moves only after the last dialog closes.
        if (pick != null || editing || kidsDialog != null || parentAsk != null || addLogin != null) return@LaunchedEffect
        // Null until a row has opened a dialog, so entering Settings never has its initial focus
        // taken over here.
        val key = lastKey ?: return@LaunchedEffect
        // Waits 80 ms so the closed dialog leaves composition and the row can lay out. If a dialog
        // opens during the wait, the restart of this effect cancels the pending request.
        delay(80)
        // requestFocus throws when the requester is not attached, for example when the row is gone
        // after its provider was removed. runCatching turns that into the fallback chain.
        if (runCatching { req(key).requestFocus() }.isFailure) {
            if (runCatching { content.requestFocus() }.isFailure)
                // The last fallback is the sidebar entry registered as the active section.
                runCatching { SettingsEntry.requester.requestFocus() }
        }
    }

    // The Box stacks the dialogs composed after the Row on top of the whole settings layout.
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
            // A fixed heading above the section entries. It is not focusable, so D-pad focus skips
            // it.
            Text(
                "SETTINGS",
                color = TextDim,
                fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp,
                modifier = Modifier.padding(start = 24.dp, bottom = 10.dp),
            )
            // Each entry gets `firstFocus` if it is at index 0, plus the shared SettingsEntry
            // requester if it is the active section. Both modifiers can sit on the same entry.
            sections.forEachIndexed { i, sec ->
                SideItem(
                    sec.label,
                    sec.hint,
                    section == sec,
                    // Moves focus into the content column.
                    { content.requestFocus(); true },
                    (if (i == 0) Modifier.focusRequester(firstFocus) else Modifier)
                        // Remember the active row so entering Settings lands where you left it.
                        .then(if (section == sec) Modifier.focusRequester(SettingsEntry.requester) else Modifier),
                ) {
                    // SideItem also calls this when the entry gains focus, so moving up or down
                    // the sidebar switches the content right away, without pressing OK.
                    selected = sec
                    // Leaving or re-selecting a section always returns Live to its normal rows
                    // instead of the blocked list.
                    showBlocked = false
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
                    // These exit rules decide where focus goes when a D-pad move would leave the
                    // content column's focus group.
                    exit = { dir ->
                        when (dir) {
                            // Left goes to the active section's sidebar entry rather than the
                            // nearest item on screen, which could be a different section.
                            FocusDirection.Left -> SettingsEntry.requester
                            // Cancel keeps focus on the last row at the bottom edge instead of
                            // letting it leave the column.
                            FocusDirection.Down -> FocusRequester.Cancel
                            // Nothing lies to the right of the column, so Right is cancelled too.
                            FocusDirection.Right -> FocusRequester.Cancel
                            else -> FocusRequester.Default
                        }
                    }
                }
                .verticalScroll(rememberScrollState())
                .padding(start = 32.dp, end = 48.dp, top = 22.dp, bottom = 40.dp),
        ) {
            // The section title is plain text and is not focusable.
            Text(section.label, color = Color.White, fontSize = 26.sp,
                fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 20.dp))
            Spacer(Modifier.height(4.dp))

            // Only the chosen section composes, so the requesters of other sections' rows are not
            // attached. Requesting one of them throws, which the restore effect catches.
            when (section) {
                // `::req` and `::open` are references to the local functions above. Each section
                // gets the same lookup and the same dialog opener.
                Section.GENERAL -> GeneralSection(ctrl, config, ::req, ::open)
                Section.PLAYBACK -> PlaybackSection(ctrl, config, ::req, ::open)
                // Live gets the blocked-list flag and its setter because it switches its own
                // content between the two views.
                Section.LIVE -> LiveSection(
                    ctrl, config, showBlocked, { showBlocked = it }, ::req, ::open
                )
                // "prov-$it" is the same key SourcesSection gives the provider row, so closing the
                // login dialog puts focus back on that provider.
                Section.SOURCES -> SourcesSection(
                    ctrl,
                    ::req,
                    ::open,
                    setupLogins = { lastKey = "prov-$it"; addLogin = it },
                )
                // Sync opens its prompts through the shared choice dialog only.
                Section.SYNC -> SyncSection(ctrl, ::req, ::open)
                // "edit-profile" matches the requester key of the edit row in ProfilesSection.
                Section.PROFILES -> ProfilesSection(
                    ctrl,
                    ::req,
                    onEditProfile = { lastKey = "edit-profile"; editing = true },
                )
                // The keys "unlock", "add-kids" and "kid-$id" match the requesters of the rows
                // that trigger each action, so focus returns to them.
                Section.PARENTAL -> ParentalSection(
                    ctrl,
                    ::req,
                    onUnlock = { lastKey = "unlock"; parentAsk = "unlock" },
                    onAddKids = { lastKey = "add-kids"; kidsDialog = "new" },
                    onEditKid = { id -> lastKey = "kid-$id"; kidsDialog = id },
                )
                // About also uses the shared choice dialog, for its reset confirmation.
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
            onDismiss = { if (pick == p) pick = null },
            subtitle = p.subtitle,
        )
    }

    // Edit an existing profile (name / avatar / PIN).
    if (editing) {
        // The editor works on the current profile's id. Its done callback clears `editing`, which
        // lets the focus-restore effect return to "edit-profile".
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
            onCancel = { parentAsk = null },
            // The PIN only proves who you are; `what` still knows which action brought you here.
            onOk = {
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
        // Both "Yes" answers call chooseLoginSharing with true. The no-passphrase answer also
        // passes false as the second argument.
        AppController.CloudUi.AskLogins -> AskLoginsDialog(
            withPassphrase = { ctrl.chooseLoginSharing(true) },
            withoutPassphrase = { ctrl.chooseLoginSharing(true, false) },
            skip = { ctrl.chooseLoginSharing(false) },
            // Backing out cancels the sign in.
            onDismiss = { ctrl.cancelCloudLogin() },
        )
        // Shown while the controller waits for the sync passphrase. A wrong or failed attempt
        // shows up through `cloudMessage`.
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
                onLogin = { label, user, pass -> ctrl.addProviderLogin(p.id, label, user, pass) },
                onDone = { addLogin = null },
            )
        } ?: run { if (addLogin != null) addLogin = null }

    // Kids profile edit / create.
    kidsDialog?.let { p ->
        KidsProfileDialog(ctrl, if (p == "new") null else p, { kidsDialog = null })
    }
    } // Box
}

// ---------------- Sign-in and login dialogs ----------------

/** The modal frame of the dialogs below; Back calls [onBack]. */
@Composable
private fun DialogFrame(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // Registered inside the frame, so Back on any of these dialogs runs the same action as its
    // Cancel or Done button.
    BackHandler(onBack = onBack)
    // A full-screen, mostly opaque backdrop that covers the settings underneath.
    Box(Modifier.fillMaxSize().background(Color(0xE6000000)), contentAlignment = Alignment.Center) {
        // A fixed 600 dp card. Its children are spaced 12 dp apart below the title.
        Column(
            Modifier.width(600.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF0B0F16))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                .padding(28.dp).trapFocus(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title is the only fixed text. Everything else comes from the caller's content.
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            // The caller's content must attach the requester from rememberFirstFocus to one
            // focusable child, or the first focus request fails quietly.
            content()
        }
    }
}

/**
 * Gives a dialog its first focus target and asks for focus once, after the first composition.
 */
@Composable
private fun rememberFirstFocus(): FocusRequester {
    // Remembered so the same requester is used across recompositions of the dialog.
    val first = remember { FocusRequester() }
    // Keyed on Unit, so this runs once per dialog. runCatching absorbs the failure if the
    // requester was not attached to anything.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    return first
}

/** Google's device sign-in: the code to type at the address while the controller polls. */
@Composable
private fun CloudCodeDialog(login: DeviceLogin, onCancel: () -> Unit) {
    // Cancel is the only focusable control, so focus starts on it.
    val first = rememberFirstFocus()
    DialogFrame("Connect Google Drive", onCancel) {
        // The address and the code both come from the DeviceLogin the controller got for this
        // sign-in.
        Text("On your phone or computer, open ${login.verificationUrl} and type this code:", color = TextDim, fontSize = 14.sp)
        // The code is large and widely spaced so it can be read from a distance.
        Text(login.userCode, color = SelnovanCyan, fontSize = 34.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
        Text("This goes on by itself once you allow it.", color = TextDim, fontSize = 12.sp)
        FocusButton("Cancel", Modifier.focusRequester(first), onClick = onCancel)
    }
}

/** Dropbox sign-in: a QR code of the authorize link and a field for the code Dropbox shows. */
@Composable
private fun DropboxCodeDialog(url: String, msg: String?, onFinish: (String) -> Unit, onCancel: () -> Unit) {
    // The entry starts empty each time the dialog opens. It is trimmed on every change (see the
    // input below), so stray spaces never reach onFinish.
    var code by remember { mutableStateOf("") }
    val first = rememberFirstFocus()
    DialogFrame("Connect Dropbox", onCancel) {
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // The QR code encodes the authorize link, so the phone opens the same address the
            // controller gave.
            QrCode(url, size = 180.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Scan the code with your phone, allow Selnovan, then type the code Dropbox shows.",
                    color = TextDim, fontSize = 13.sp)
                TextInput("Code from Dropbox", code, { code = it.trim() }, Modifier.focusRequester(first),
                    imeAction = ImeAction.Done)
                // The controller's message, shown in red, for example after a code that did not
                // work.
                msg?.let { Text(it, color = Danger, fontSize = 13.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Finish stays disabled until something has been typed. The trimmed code goes
                    // to the controller unchanged.
                    FocusButton("Finish", enabled = code.isNotEmpty(), onClick = { onFinish(code) })
                    FocusButton("Cancel", onClick = onCancel)
                }
            }
        }
    }
}

/** After sign-in: do the IPTV logins travel, with a passphrase, without one, or not at all. */
@Composable
private fun AskLoginsDialog(withPassphrase: () -> Unit, withoutPassphrase: () -> Unit, skip: () -> Unit, onDismiss: () -> Unit) =
    ChoiceDialog(
        title = "Share your IPTV logins too?",
        choices = listOf(
            Choice("pass", "Yes, with a passphrase (safest)", "You must remember it: there is no reset."),
            Choice("auto", "Yes, without a passphrase (easier)",
                "Nothing to remember, but anyone who can open your cloud account could read them."),
            Choice("no", "No"),
        ),
        selectedId = "pass",
        onPick = { when (it) { "pass" -> withPassphrase(); "auto" -> withoutPassphrase(); else -> skip() } },
        // The choice moves the sign-in on; only Back cancels it.
        onDismiss = onDismiss,
        subtitle = "Then other TVs on this cloud play without typing them.",
        dismissAfterSelect = false,
    )

/** The passphrase that locks the IPTV logins in the cloud. */
@Composable
private fun PassphraseDialog(msg: String?, onSubmit: (String) -> Unit, onCancel: () -> Unit) {
    // Held only in this dialog until OK passes it to the controller.
    var pass by remember { mutableStateOf("") }
    val first = rememberFirstFocus()
    DialogFrame("Sync passphrase", onCancel) {
        Text("Type the same passphrase on every TV. There is no reset.", color = TextDim, fontSize = 13.sp)
        TextInput("Passphrase", pass, { pass = it }, Modifier.focusRequester(first), password = true,
            imeAction = ImeAction.Done)
        msg?.let { Text(it, color = Danger, fontSize = 13.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // An empty passphrase cannot be submitted. Any other value goes to the controller as
            // typed, without trimming.
            FocusButton("OK", enabled = pass.isNotEmpty(), onClick = { onSubmit(pass) })
            FocusButton("Cancel", onClick = onCancel)
        }
    }
}

/** A login for an account provider: a name for it, username and password. */
@Composable
private fun LoginDialog(providerName: String, onLogin: (String, String, String) -> Unit, onDone: () -> Unit) {
    // All three fields start empty each time the dialog opens.
    var label by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    val first = rememberFirstFocus()
    DialogFrame("Login for $providerName", onDone) {
        TextInput("Name, for example Bedroom TV", label, { label = it }, Modifier.focusRequester(first))
        TextInput("Username", user, { user = it })
        TextInput("Password", pass, { pass = it }, password = true, imeAction = ImeAction.Done)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the username must be non-blank. Label and password may be empty. Save stores
            // the login and then closes, in that order.
            FocusButton("Save", enabled = user.isNotBlank(), onClick = { onLogin(label, user, pass); onDone() })
            FocusButton("Cancel", onClick = onDone)
        }
    }
}

/**
 * One sidebar entry. Gaining focus selects it, OK also selects it, and Right calls `onRight`,
 * which the screen uses to move into the content column.
 */
@Composable
private fun SideItem(
    title: String,
    hint: String,
    selected: Boolean,
    onRight: () -> Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit,
) {
    // Local highlight state, set from focus events below.
    var focused by remember { mutableStateOf(false) }
    // Consumes only the KeyDown of Right, and only when `onRight` returns true. Key-up events and
    // all other keys pass through to normal focus handling.
    val previewKeyEvent = remember(onRight) {
        { event: KeyEvent -> event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight && onRight() }
    }
    // Selecting on focus gain is what makes D-pad movement in the sidebar switch sections
    // immediately.
    val focusChanged = remember(onSelect) {
        { state: FocusState ->
            focused = state.isFocused
            if (state.isFocused) onSelect()
        }
    }
    // The caller's modifier comes first, so its focus requesters attach to this focusable node.
    // onFocusChanged sits before `focusable()` so it observes that node's focus.
    Row(
        modifier.dpadClick{
            onSelect()
        }.onPreviewKeyEvent(previewKeyEvent).onFocusChanged(focusChanged).focusable().fillMaxWidth()
            .background(if (focused) Color.White.copy(alpha = 0.1f) else Color.Transparent),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 4 dp bar is coloured only for the active section. Focus alone does not show it.
        Box(
            Modifier.width(4.dp).height(46.dp).background(if (selected) SelnovanCyan else Color.Transparent),
        )
        Column(Modifier.padding(horizontal = 20.dp, vertical = 9.dp)) {
            // Active or focused entries are full white; the others are dimmed to 65 % alpha.
            Text(
                title,
                color = if (selected || focused) Color.White else Color.White.copy(alpha = 0.65f),
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Black else FontWeight.Bold,
            )
            Text(hint, color = TextDim, fontSize = 11.sp, maxLines = 1)
        }
    }
}

// Profile and parental sections of the settings screen: the current profile details,
// the kids profile list with its daily usage, and the parent PIN unlock flow.

@Composable
private fun ProfilesSection(
    controller: AppController,
    fr: (String) -> FocusRequester,
    onEditProfile: () -> Unit,
) {
    // The whole section reads from the current profile, which may be null.
    val profile = controller.profile
    GroupLabel("Current profile")
    // The profile name gets "  (kids)" appended for a kids profile. A null profile shows an empty
    // name.
    InfoRow("Name", profile?.name.orEmpty() + if (profile?.isKids == true) "  (kids)" else "")
    InfoRow("PIN", if (profile?.hasPin == true) "On" else "Off")
    // Kids profiles get no edit row here; only the Parental section can change them.
    if (profile?.isKids == true) {
        NoteText("This is a kids profile. A parent changes it under Parental controls.")
    } else {
        // Its requester key "edit-profile" is also the lastKey the screen sets before opening the
        // editor.
        SettingRow(
            title = "Edit this profile",
            modifier = Modifier.focusRequester(fr("edit-profile")),
            subtitle = "Name, colour and PIN",
            onClick = onEditProfile,
        )
    }
    // Shown for every profile, kids included.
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
    // Used only to tell adult profiles from kids profiles in the checks below.
    val profile = controller.profile

    // Nothing here changes data unless a parent is in charge:
    //  - no adult has a PIN  -> anyone on an adult profile is a parent
    //  - an adult has a PIN  -> only the PIN unlocks this
    //  - the signed-in profile is kids -> always locked
    val noPinSet = !controller.canVerifyParent && profile?.isKids != true
    // True only when no parent can be verified and the current profile is a kids profile. When a
    // parent can be verified, a kids profile reaches the unlock prompt below instead.
    val locked = !controller.canVerifyParent && profile?.isKids == true

    // This ends the section with just a note: no kids list and no unlock row.
    if (locked) {
        NoteText("Settings are managed by an adult profile.")
        return
    }
    // With a parent able to verify, an unlock is needed once per visit. `parentUnlocked` is
    // cleared when Settings leaves composition.
    if (!controller.parentUnlocked && !noPinSet) {
        NoteText("Kids profiles, their channels, time limits and bedtime are managed by a parent.")
        // The row only opens the PIN gate; `parentUnlocked` is set in the gate's OK handler in
        // SettingsScreen.
        SettingRow(
            title = "Unlock with a parent PIN",
            modifier = Modifier.focusRequester(fr("unlock")),
            subtitle = "Any adult profile's PIN works",
            onClick = onUnlock,
        )
        // Nothing below is composed until the parent has unlocked.
        return
    }

    // This point is reached either with no PIN set anywhere or after a successful parent unlock.
    GroupLabel("Kids profiles")
    // The warning shows only in the no-PIN case, because anyone on an adult profile can change
    // these settings then.
    if (noPinSet) {
        NoteText(
            "No profile has a PIN, so anyone using an adult profile can change these settings. " +
                "Add a PIN to your profile (Profiles > Edit this profile) to protect them.",
        )
    }
    // Reads every profile in the config, not only the current one.
    val kids = controller.config.profiles.filter { it.isKids }
    if (kids.isEmpty()) {
        NoteText("No kids profiles yet.")
    }
    // "Today" uses the device's current time zone, so the usage shown follows that zone's day
    // boundary.
    val today = KidsPolicy.today(System.currentTimeMillis(), ZoneId.systemDefault())
    kids.forEach { kid ->
        val usedMin = KidsPolicy.usedTodaySec(kid, today) / 60
        // Opening a kid uses the key "kid-<id>", the same key its requester is registered under.
        ValueRow(
            title = kid.name,
            value = "Today: $usedMin min",
            subtitle = KidsPolicy.limitsSummary(kid),
            onClick = { onEditKid(kid.id) },
            modifier = Modifier.focusRequester(fr("kid-${kid.id}")),
        )
    }
    // Always offered, even when no kids profiles exist yet.
    SettingRow(
        title = "Add a kids profile",
        modifier = Modifier.focusRequester(fr("add-kids")),
        onClick = onAddKids,
    )
    // The sentence about the parent PIN is left off when no PIN is set, since there is then no PIN
    // to give extra time.
    NoteText(
        "When time is up or it is bedtime, the kids profile is locked." +
            if (noPinSet) "" else " A parent PIN gives 30 more minutes.",
    )
}

/** The general settings: languages, start screen, browse start, display, screensaver and sounds. */
@Composable
private fun GeneralSection(
    controller: AppController, config: AppConfig,
    focusRequesters: (String) -> FocusRequester,
    choicePicker: (key: String, title: String, choices: List<Choice>, current: String,
                   info: String?, onPick: (String) -> Unit) -> Unit,
) {
    // Languages open a separate overlay, not the shared choice dialog.
    GroupLabel("Languages")
    // Remembered per controller. Setting `languageOverlay` to "general" is all this row does.
    val fFilters = remember(controller) { { controller.languageOverlay = "general" } }
    // No focus requester is attached to this row, so focus cannot be returned to it by key.
    SettingRow("My languages", subtitle = languageSummary(config.languages) +
        "   -   narrows Live TV, Movies, Series, Radio and Podcasts to what you understand",
        onClick = fFilters)

    GroupLabel("Start")
    // Key "start" is both this requester and the lastKey set by the picker.
    val fSpecific = Modifier.focusRequester(focusRequesters("start"))
    // The chosen id goes through StartScreen.valueOf, so each choice id must be an exact constant
    // name. "HOME" must therefore exist in StartScreen.
    ValueRow("Open the app on",
        if (config.startScreen == StartScreen.LIVE_TV) "Live TV" else "Home", modifier = fSpecific,
        onClick = remember(choicePicker, config, controller) { { choicePicker(
            "start", "Open the app on", listOf(
                Choice("HOME", "Home"),
                Choice(StartScreen.LIVE_TV.name, "Live TV", "Skips Home and goes straight to the channels")),
            config.startScreen.name, null) { id ->
                controller.updateConfig { it.copy(startScreen = StartScreen.valueOf(id)) } } } })
    // Shown only when at least one provider exists, matching the Live section being hidden without
    // providers.
    if (controller.config.providers.isNotEmpty()) {
        val fBrowse = Modifier.focusRequester(focusRequesters("browse"))
        // Choices are built from every BrowseStart constant, so new constants appear here
        // automatically. browseLabel must cover them.
        ValueRow("Live TV starts with",
            browseLabel(config.browseStart), modifier = fBrowse,
            onClick = remember(choicePicker, config, controller) { { choicePicker(
                "browse", "Live TV starts with",
                BrowseStart.entries.map { Choice(it.name, browseLabel(it)) },
                config.browseStart.name, null) { id ->
                    controller.updateConfig { it.copy(browseStart = BrowseStart.valueOf(id)) } } } })
    }

    // The clock toggle also changes the time formats used by the Live, Sync and About sections.
    GroupLabel("Display")
    // The lambda is remembered per controller and writes `clock24` through updateConfig.
    ToggleRow("24-hour clock", config.clock24,
        remember(controller) { { v: Boolean -> controller.updateConfig { it.copy(clock24 = v) } } },
        Modifier.focusRequester(focusRequesters("clock")),
        subtitle = "Off shows 3:45 PM instead of 15:45")
    // Zero or less shows "Off". The choices are 0, 5, 10, 20 and 30 minutes, and only the 5-minute
    // choice carries a note.
    ValueRow("Screensaver",
        if (config.screensaverMin <= 0) "Off" else "after ${config.screensaverMin} min",
        modifier = Modifier.focusRequester(focusRequesters("saver")),
        onClick = remember(choicePicker, config, controller) { { choicePicker(
            "saver", "Screensaver",
            listOf(0, 5, 10, 20, 30).map { m ->
                Choice(m.toString(), if (m == 0) "Off" else "After $m minutes of doing nothing",
                    note = if (m == 5) "Free space and landscape pictures, with the clock. Only while nothing is playing." else null) },
            config.screensaverMin.toString(), null) { id ->
                controller.updateConfig { it.copy(screensaverMin = id.toInt()) } } } })
    // Any stored value other than "space" or "landscapes" is shown as the combined option, the
    // same label as the "both" choice.
    val sSource = config.screensaverSource
    // Disabled while the screensaver is off, because the pictures are then never shown.
    ValueRow("Screensaver pictures",
        when (sSource) { "space" -> "Space"; "landscapes" -> "Landscapes"; else -> "Space and landscapes" },
        modifier = Modifier.focusRequester(focusRequesters("saversrc")),
        enabled = config.screensaverMin > 0,
        onClick = remember(choicePicker, config, controller) { { choicePicker(
            "saversrc", "Screensaver pictures", listOf(
                Choice("both", "Space and landscapes"),
                Choice("space", "Space (NASA picture of the day)"),
                Choice("landscapes", "Landscapes (Wikimedia featured photos)")),
            config.screensaverSource, null) { id -> controller.updateConfig { it.copy(screensaverSource = id) } } } })

    // The sound settings are read from `config`; the volume row below depends on the toggle.
    GroupLabel("Sounds")
    val sOn = config.navSounds
    // Turning sounds off also disables the volume row below through `enabled = sOn`.
    ToggleRow("Navigation sounds", sOn,
        remember(controller) { { v: Boolean -> controller.updateConfig { it.copy(navSounds = v) } } },
        Modifier.focusRequester(focusRequesters("blips")),
        subtitle = "A soft blip when you move around with the remote")
    val fVol = Modifier.focusRequester(focusRequesters("blipvol"))
    // The label maps 1 to Low, 2 to Medium and any other value to High.
    val sVolLabel = volumeLabel(config.navSoundVolume)
    ValueRow("Blip volume", sVolLabel, modifier = fVol, enabled = sOn,
        // Choosing a level PLAYS it: you hear the volume you are picking.
        onClick = remember(choicePicker, config, controller) { { choicePicker(
            "blipvol", "Blip volume", listOf(1, 2, 3).map { v -> Choice(v.toString(), volumeLabel(v)) },
            config.navSoundVolume.toString(),
            "Choosing one plays it") { id ->
                val v = id.toInt()
                // The config is saved first and then the chosen level is played, so the sound
                // heard is the new setting.
                controller.updateConfig { it.copy(navSoundVolume = v) }
                // NavSounds.select receives the level just chosen, not the earlier one.
                NavSounds.select(v) } } })

}

// ===================== Playback =====================

@Composable
private fun PlaybackSection(
    controller: AppController,
    config: AppConfig,
    req: (String) -> FocusRequester,
    open: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
) {
    // Preview settings change through dedicated controller calls rather than updateConfig.
    GroupLabel("Channel preview")
    // setPreview is called with the new toggle value.
    ToggleRow("Preview the channel you rest on", config.previewEnabled, { controller.setPreview(it) },
        Modifier.focusRequester(req("preview")), subtitle = "In Live TV, after a short pause on a channel")
    ToggleRow("Preview sound", config.previewSound, { controller.setPreviewSound(it) },
        Modifier.focusRequester(req("previewsound")))
    GroupLabel("Player")
    // Only HARDWARE shows as "Hardware"; every other decoder mode shows as "Software".
    ValueRow("Decoder", if (config.decoder == DecoderMode.HARDWARE) "Hardware" else "Software",
        Modifier.focusRequester(req("decoder"))) { playbackDecoder(open, config, controller) }
    // The stream format's enum name is shown as it is, for example "HLS" or "TS".
    ValueRow("Stream format", config.streamFormat.name, Modifier.focusRequester(req("format"))) {
        playbackFormat(open, config, controller)
    }
    // Each row opens its picker through the helper functions below, which share the same `open`
    // signature.
    ValueRow("Buffer", bufferLabel(config.bufferMode), Modifier.focusRequester(req("buffer"))) {
        playbackBuffer(open, config, controller)
    }
    // Zero shows "At the very end". For example, 30 shows "30 s before the end".
    ValueRow("Start the next episode",
        if (config.nextEpisodeLeadSec == 0) "At the very end" else "${config.nextEpisodeLeadSec} s before the end",
        Modifier.focusRequester(req("nextlead"))) { playbackNextLead(open, config, controller) }
}

/**
 * Offers 0 to 60 seconds in steps of 15. The chosen id is the number as text and is parsed back
 * with toInt, so 45 is stored as 45.
 */
private fun playbackNextLead(
    picker: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
    config: AppConfig,
    controller: AppController,
) = picker(
    "nextlead",
    "Start the next episode",
    listOf(0, 15, 30, 45, 60).map { s ->
        Choice(s.toString(), if (s == 0) "At the very end" else "$s seconds before the end")
    },
    config.nextEpisodeLeadSec.toString(),
    null,
) { id -> controller.updateConfig { it.copy(nextEpisodeLeadSec = id.toInt()) } }

/**
 * The ids "HARDWARE" and "SOFTWARE" are passed to DecoderMode.valueOf, so they must stay exact
 * constant names.
 */
private fun playbackDecoder(
    picker: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
    config: AppConfig,
    controller: AppController,
) = picker(
    "decoder",
    "Decoder",
    listOf(
        Choice("HARDWARE", "Hardware (recommended)", "Uses the device's video chip"),
        Choice("SOFTWARE", "Software", "Slower and hotter, but works with odd streams"),
    ),
    config.decoder.name,
    "Changing this restarts the player",
) { id -> controller.updateConfig { it.copy(decoder = DecoderMode.valueOf(id)) } }

/**
 * The ids "HLS" and "TS" are passed to StreamFormat.valueOf, so they must stay exact constant
 * names.
 */
private fun playbackFormat(
    picker: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
    config: AppConfig,
    controller: AppController,
) = picker(
    "format",
    "Stream format",
    listOf(
        Choice("HLS", "HLS (.m3u8)", "Works with most providers"),
        Choice("TS", "Transport stream (.ts)", "Direct stream, a little lighter"),
    ),
    config.streamFormat.name,
    null,
) { id -> controller.updateConfig { it.copy(streamFormat = StreamFormat.valueOf(id)) } }

/**
 * Choices are built from every BufferMode constant, with ids equal to the names, so valueOf always
 * gets a valid name.
 */
private fun playbackBuffer(
    picker: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
    config: AppConfig,
    controller: AppController,
) = picker(
    "buffer",
    "Buffer",
    BufferMode.entries.map { mode -> Choice(mode.name, bufferLabel(mode), bufferNote(mode)) },
    config.bufferMode.name,
    "Changing this restarts the player",
) { id -> controller.updateConfig { it.copy(bufferMode = BufferMode.valueOf(id)) } }

// ===================== Live TV =====================

@Composable
private fun LiveSection(
    controller: AppController,
    config: AppConfig,
    showBlocked: Boolean,
    setShowBlocked: (Boolean) -> Unit,
    req: (String) -> FocusRequester,
    onOpen: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
) {
    // The profile filters below read and write the current profile's block lists.
    val profile = controller.profile
    // While the flag is set, the blocked list replaces the whole section. Its back row clears the
    // flag.
    if (showBlocked) {
        BlockedList(controller, req) {
            setShowBlocked(false)
        }
        // Nothing of the normal Live settings is composed while the blocked list shows.
        return
    }

    // The guide toggle writes `guideEnabled` through updateConfig.
    GroupLabel("Channel guide")
    ToggleRow(
        "Show what's on now",
        config.guideEnabled,
        onChange = { v -> controller.updateConfig { it.copy(guideEnabled = v) } },
        modifier = Modifier.focusRequester(req("guide")),
        subtitle = "Asks your provider for the current and next programme. Off = fewer requests.",
    )

    GroupLabel("Channel list")
    // Each catalog state gives its own status text. Only Ready shows the channel count and load
    // time.
    val status = when (val cs = controller.catalogState) {
        is CatalogState.Ready -> {
            // For example, 1200 channels loaded at 18:05 with the 24-hour clock gives "1200
            // channels, loaded 18:05".
            val n = "${cs.catalog.channels.size} channels"
            // The pattern follows the 24-hour setting: "HH:mm" or "h:mm a", in the device's
            // default locale.
            val t = SimpleDateFormat(if (config.clock24) "HH:mm" else "h:mm a", Locale.getDefault())
                .format(Date(cs.loadedAtMs))
            "$n, loaded $t"
        }
        is CatalogState.Loading -> cs.text
        is CatalogState.Error -> cs.message
        // Idle means no load has been started yet.
        CatalogState.Idle -> "Not loaded yet"
    }
    // Read-only row; it changes only when the catalog state changes.
    InfoRow("Status", status)
    // The row shows refreshLabel of the stored hours, while the choices carry their own inline
    // labels. For example, picking 24 stores 24, and the row then reads "Every day".
    ValueRow(
        "Refresh automatically",
        refreshLabel(config.refreshHours),
        onClick = {
            onOpen("refresh", "Refresh the channel list", listOf(0, 6, 12, 24).map { h ->
                Choice(h.toString(), if (h == 0) "Only when I say so" else "Every $h hours")
            }, config.refreshHours.toString(), null) { id -> controller.updateConfig { it.copy(refreshHours = id.toInt()) } }
        },
        modifier = Modifier.focusRequester(req("refresh")),
    )
    // ensureCatalog is called with true, and the toast appears whether or not the refresh actually
    // runs.
    SettingRow(
        "Refresh now",
        onClick = { controller.ensureCatalog(true); controller.toast("Refreshing the channel list") },
        modifier = Modifier.focusRequester(req("refreshnow")),
        subtitle = "Skipped if it was refreshed in the last 10 minutes",
    )

    // The filters belong to the current profile. The heading names it, or says "this profile" when
    // there is none.
    GroupLabel("Filters for ${profile?.name ?: "this profile"}")
    // Null when there is no profile. The toggles below then show true by default.
    val b = profile?.blocks
    // Kids profiles get a fixed row instead of the toggle and the PIN row.
    if (profile?.isKids == true) {
        InfoRow("Adult channels", "Always hidden (kids profile)")
    } else {
        // Turning hiding on writes straight to the blocks. Turning it off only sets `adultGate` to
        // "unlock", and the actual change is left to whatever handles that gate.
        ToggleRow(
            "Hide adult channels",
            b?.hideAdult ?: true,
            onChange = { v ->
                if (v) controller.updateBlocks { it.copy(hideAdult = true) }
                else controller.adultGate = "unlock"
            },
            modifier = Modifier.focusRequester(req("adult")),
            subtitle = "Showing them needs a PIN" + if (controller.config.adultPinIsDefault) " (the default one, 7878, until you change it)" else "",
        )
        // The PIN change also goes through `adultGate`, with the value "verifyChange".
        SettingRow(
            "Adult-channels PIN",
            onClick = { controller.adultGate = "verifyChange" },
            modifier = Modifier.focusRequester(req("adultpin")),
            subtitle = if (controller.config.adultPinIsDefault) "Still the default. Press OK to choose your own." else "Press OK to change it",
        )
    }
    // Unlike the adult toggle, this one writes both directions straight to the blocks.
    ToggleRow(
        "Hide empty slots and dividers",
        b?.hidePlaceholders ?: true,
        onChange = { v -> controller.updateBlocks { it.copy(hidePlaceholders = v) } },
        modifier = Modifier.focusRequester(req("placeholders")),
        subtitle = "Pay-per-view placeholders and \"-----\" separator channels",
    )
    // Adds up blocked categories, countries and channels, with a missing set counting as 0. The
    // movie and series entries that BlockedList also shows are not part of this count.
    val nBlocked = (b?.blockedCategories?.size ?: 0) + (b?.blockedCountries?.size ?: 0) + (b?.blockedChannels?.size ?: 0)
    ValueRow(
        "Blocked items",
        "$nBlocked",
        onClick = { setShowBlocked(true) },
        modifier = Modifier.focusRequester(req("blocked")),
        subtitle = "Hold OK on a channel, category or country in Live TV to block it",
    )
}

private typealias Picker = (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit

private fun liveSectionRefreshAction(
    pickerAction: Picker,
    config: AppConfig,
    controller: AppController,
) {
    pickerAction(
        "refresh", "Refresh the channel list",
        listOf(6, 12, 24, 72, 0).map { Choice(it.toString(), refreshLabel(it)) }, config.refreshHours.toString(),
        "The list is saved on this device between refreshes",
    ) { v -> controller.updateConfig { it.copy(refreshHours = v.toInt()) } }
}

// ---------------- Blocked list (unblock) ----------------

private typealias FocusReq = (String) -> FocusRequester

/**
 * Lists everything the current profile has blocked, each row with an unblock action, and a back
 * row that returns to the Live settings.
 */
@Composable
private fun BlockedList(controller: AppController, focusRequester: FocusReq, openHub: () -> Unit) {
    // With no profile every list below is empty, and only the back row and "Nothing is blocked."
    // show.
    val profile = controller.profile
    val blocks = profile?.blocks
    // Null unless the catalog is Ready. The names maps are then empty and rows fall back to raw
    // codes and ids.
    val ready = controller.catalogState as? CatalogState.Ready
    val catalog = ready?.catalog

    // Resolve readable names from the loaded catalog
    val categoryNames = catalog?.categories?.associate { (it.providerId to it.id) to it.name } ?: emptyMap()
    // Maps country code to name from the channels. If a code appears more than once, the last
    // channel's name wins.
    val countryNames = catalog?.channels?.mapNotNull { c -> c.country?.let { it.code to it.name } }?.toMap() ?: emptyMap()

    // Channel ids have the form "providerId:streamId", the same key built on the next lines.
    val blockedChannelIds = blocks?.blockedChannels ?: emptySet()
    // Names are looked up only when there is a catalog and something to look up.
    val channelNames = if (catalog == null || blockedChannelIds.isEmpty()) emptyMap() else {
        catalog.channels.filter { "${it.providerId}:${it.streamId}" in blockedChannelIds }
            .associate { "${it.providerId}:${it.streamId}" to it.name }
    }

    // Each entry is (kind, label, unblock action), in the order added below.
    val items = mutableListOf<Triple<String, String, () -> Unit>>() // (kind, label, unblock)

    // Countries are sorted by code. Categories and channels keep their set order.
    blocks?.blockedCountries?.sorted()?.forEach { code ->
        items.add(Triple("Country", countryNames[code] ?: code) { blockedListUnblockCountry(controller, code) })
    }
    blocks?.blockedCategories?.forEach { key ->
        val name = when {
            // Movie and series categories get generic text instead of a looked-up name.
            key.categoryId.startsWith("movie:") -> "A movie category you hid"
            key.categoryId.startsWith("series:") -> "A series category you hid"
            else -> categoryNames[key.providerId to key.categoryId] ?: "Category ${key.categoryId}"
        }
        // The provider's name is added in brackets so the same category name from two providers
        // can be told apart.
        val where = controller.providerName(key.providerId)
        items.add(Triple("Category", "$name ($where)") { blockedListUnblockCategory(controller, key) })
    }
    // A channel missing from the loaded catalog still shows, using its raw id as the label.
    blockedChannelIds.forEach { id ->
        items.add(Triple("Channel", channelNames[id] ?: id) { blockedListUnblockChannel(controller, id) })
    }
    // Entries look like "movie:<code>" or "series:<code>". The part after the first colon is the
    // code, and "-" becomes null before the title lookup.
    profile?.vodBlockedLangs?.sorted()?.forEach { code ->
        val kind = if (code.startsWith("series:")) "Series country" else "Movie country"
        val cc = code.substringAfter(":").takeIf { it != "-" }
        items.add(Triple(kind, VodNames.languageTitle(cc)) { blockedListUnblockLanguage(controller, code) })
    }
    // Sorted by id. An id containing ":series:" counts as Series, anything else as Movie. The
    // provider id is the text before the first colon.
    profile?.vodBlockedItems?.sorted()?.forEach { id ->
        val kind = if (id.contains(":series:")) "Series" else "Movie"
        val where = controller.providerName(id.substringBefore(":"))
        items.add(Triple(kind, "A title you blocked ($where)") { blockedListUnblockVodItem(controller, id) })
    }

    // The back row gets focus once when the list appears, and its key lets focus return to it by
    // key.
    val backFocus = focusRequester("blocked-back")
    LaunchedEffect(Unit) { runCatching { backFocus.requestFocus() } }
    SettingRow("Back to Live TV settings", onClick = openHub, modifier = Modifier.focusRequester(backFocus))
    // The count covers every row listed, VOD entries included.
    GroupLabel("Blocked (${items.size})")
    if (items.isEmpty()) NoteText("Nothing is blocked.")
    for ((kind, label, unblock) in items) {
        // These rows have no focus requesters. Each row's unblock lambda captures its own value.
        SettingRow(label, onClick = unblock, value = kind, trailing = { Text("Unblock") })
    }
}

// This part of the settings screen file holds the helpers that unblock countries, categories,
// channels and VOD items from the blocked list, and the sources section with its provider menus.

private fun blockedListUnblockCountry(controller: AppController, value: String) {
    // The change goes through updateBlocks, so it applies to the current profile's blocks.
    controller.updateBlocks { it.unblockCountry(value) }
}

private fun blockedListUnblockCategory(controller: AppController, value: CategoryKey) {
    // The key is split into provider id and category id for the unblock call.
    controller.updateBlocks { it.unblockCategory(value.providerId, value.categoryId) }
}

private fun blockedListUnblockChannel(controller: AppController, value: String) {
    // The value is the full "providerId:streamId" string used in the blocked set.
    controller.updateBlocks { it.unblockChannel(value) }
}

private fun blockedListUnblockLanguage(controller: AppController, value: String) {
    // Removes the exact stored string, for example "series:xx", from the set. A value not in the
    // set leaves it unchanged.
    controller.updateProfile { it.copy(vodBlockedLangs = it.vodBlockedLangs - value) }
}

private fun blockedListUnblockVodItem(controller: AppController, value: String) {
    // Same as above for single titles: set minus the exact id.
    controller.updateProfile { it.copy(vodBlockedItems = it.vodBlockedItems - value) }
}

/**
 * One row per configured provider with an action menu, then the add-source row, the free-source
 * toggles and the combine option.
 */
@Composable
private fun SourcesSection(
    controller: AppController,
    find: (String) -> FocusRequester,
    showMenu: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
    setupLogins: (String) -> Unit,
) {
    GroupLabel("Online sources")
    // Each provider gets a row keyed "prov-<id>", the same key used as lastKey when its login
    // dialog opens.
    controller.config.providers.forEach { source ->
        val details = buildList {
            add(if (source.type == ProviderType.XTREAM) "Account login" else "Playlist")
            if (source.isDefault) add("default")
            if (!source.enabled) add("off")
            // The connections part appears only when the controller returns account data for this
            // provider.
            controller.account(source.id)?.let { add("${it.maxConnections} connection(s)") }
            // An account provider with an empty username is flagged, and its menu offers setting
            // the login.
            if (source.type == ProviderType.XTREAM && source.username.isEmpty()) {
                add("NEEDS YOUR LOGIN on this TV")
            } else if (source.type == ProviderType.XTREAM) {
                add("login: " + source.loginLabel +
                    (if (source.otherLogins.isNotEmpty()) " (+${source.otherLogins.size} more)" else ""))
            }
        }.joinToString("  -  ")
        // Shared by the row's requester and both menus, so focus comes back to this provider
        // whichever menu closed last.
        val id = "prov-${source.id}"
        ValueRow(source.name, if (source.enabled) "On" else "Off", modifier = Modifier.focusRequester(find(id)),
            subtitle = details,
            onClick = remember(source, showMenu, id, setupLogins, controller) { {
                // The menu order is: set login (when missing), make default (when not default and
                // enabled), toggle, logins for other TVs (account providers only), then remove.
                val choices = buildList {
                    if (source.type == ProviderType.XTREAM && source.username.isEmpty()) add(Choice("setlogin", "Type the login for this TV...", "Username and password from your provider"))
                    if (!source.isDefault && source.enabled) add(Choice("default", "Make default"))
                    add(Choice("toggle", if (source.enabled) "Turn off" else "Turn on"))
                    if (source.type == ProviderType.XTREAM) add(Choice("logins", "Logins for other TVs...", "Same provider, one login per TV"))
                    add(Choice("remove", "Remove...", "Deletes this provider from the app"))
                }
                // The current id is "", so no entry starts as selected.
                showMenu(id, source.name, choices, "", null) { value ->
                    when (value) {
                        "setlogin" -> setupLogins(source.id)
                        "default" -> controller.makeDefaultProvider(source.id)
                        "toggle" -> controller.setProviderEnabled(source.id, !source.enabled)
                        "logins" -> {
                            // The nested menu is opened from inside onPick with the same key,
                            // which replaces the first menu in the shared dialog state.
                            val opts = buildList {
                                add(Choice("cur", "${source.loginLabel}  (this TV uses it now)", source.username))
                                // "use-<i>" and "rm-<i>" carry the index into `otherLogins`; it is
                                // parsed back with toInt below.
                                source.otherLogins.forEachIndexed { i, l -> add(Choice("use-$i", "Use \"${l.label}\" on this TV", l.username)) }
                                add(Choice("add", "Add another login..."))
                                source.otherLogins.forEachIndexed { i, l -> add(Choice("rm-$i", "Remove \"${l.label}\"")) }
                            }
                            // "cur" starts selected. Picking it matches no branch below, so
                            // nothing happens.
                            showMenu(id, "Logins for ${source.name}", opts, "cur", "Each login normally allows one TV at a time") { sel ->
                                when {
                                    sel == "add" -> {
                                        setupLogins(source.id)
                                    }
                                    sel.startsWith("use-") -> {
                                        // For example, "use-1" passes index 1, the second extra
                                        // login, to the controller.
                                        controller.useProviderLogin(source.id, sel.removePrefix("use-").toInt())
                                        controller.toast("This TV now uses that login")
                                    }
                                    // The index refers to the list as it was when the menu was
                                    // built.
                                    sel.startsWith("rm-") -> controller.removeProviderLogin(source.id, sel.removePrefix("rm-").toInt())
                                }
                            }
                        }
                        "remove" -> {
                            // "no" is preselected, so an accidental OK keeps the provider.
                            val opts = listOf(Choice("no", "Keep it"), Choice("yes", "Yes, remove it"))
                            // Only "yes" removes the provider. Dismissing or picking "Keep it"
                            // does nothing.
                            showMenu(id, "Remove ${source.name}?", opts, "no", null) { v -> if (v == "yes") controller.removeProvider(source.id) }
                        }
                    }
                }
            } })
    }
    // openSetup is called with false. The lambda is remembered per controller.
    SettingRow("Add an online source", Modifier.focusRequester(find("addprov")), "Account login or playlist link",
        onClick = remember(controller) { { controller.openSetup(false) } })
    GroupLabel("Free sources")
    // The free-source toggles have no focus requesters, so focus cannot be returned to them by
    // key.
    ToggleRow("Internet radio", controller.config.radio, remember(controller) { { v: Boolean -> controller.setRadio(v) } },
        subtitle = "Thousands of stations from every country. Needs nothing but the internet.")
    ToggleRow("Internet Archive", controller.config.archive, remember(controller) { { v: Boolean -> controller.setArchive(v) } },
        subtitle = "Classic films, old TV, cartoons, radio shows and concerts. Free, but not checked for age.")
    ToggleRow("Audiobooks", controller.config.audiobooks, remember(controller) { { v: Boolean -> controller.setAudiobooks(v) } },
        subtitle = "Thousands of free books read aloud (LibriVox). Pick up where you stopped.")
    ToggleRow("Podcasts", controller.config.podcasts, remember(controller) { { v: Boolean -> controller.setPodcasts(v) } },
        subtitle = "Millions of free shows. Follow the ones you like and pick up where you stopped.")
    // The heading and the toggle below use the same condition, so they show or hide together.
    if (controller.config.providers.size > 1) {
        GroupLabel("Several sources")
    }
    // Combining only matters with two or more providers.
    if (controller.config.providers.size > 1) {
        ToggleRow("Combine all sources", controller.config.combineProviders,
            remember(controller) { { v: Boolean -> controller.setCombine(v) } },
            Modifier.focusRequester(find("combine")),
            subtitle = "One list from every source that is on. Off = only the default source.")
    }
}

// The cloud sync section of the settings screen. It shows the sync status,
// the login-sharing choices, the cloud account connectors and the explanatory rows under them.

// --- SYNC ---
@Composable
private fun SyncSection(controller: AppController, fr: (String) -> FocusRequester,
    promptChoice: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit) {
    // Null sync settings, or settings not yet decided, both count as not connected.
    val sync = controller.config.sync
    // `decided` must be true as well, so a sync setup that is still going on shows the connectors,
    // not the status.
    val connected = sync != null && sync.decided
    // Repeating the null check lets Kotlin smart-cast `sync` to non-null inside this branch.
    if (connected && sync != null) {
        GroupLabel("Status")
        InfoRow("Cloud", controller.cloudName + " - connected")
        // Zero means no sync has happened yet. Otherwise the date uses "d MMM" with the 24-hour or
        // 12-hour time.
        val last = if (sync.lastSyncMs == 0L) "Not yet"
            else java.text.SimpleDateFormat(
                if (controller.config.clock24) "d MMM HH:mm" else "d MMM h:mm a",
                java.util.Locale.getDefault()).format(java.util.Date(sync.lastSyncMs))
        InfoRow("Last sync", last)
        // The controller's last cloud message is shown only when it is not null.
        controller.cloudMessage?.let { InfoRow("Note", it) }
        // The branches are: no providers gives no login row; "yes" with an empty passphrase asks
        // for it; sharing shows its kind; anything else offers sharing.
        if (controller.config.providers.isEmpty()) {
            // No IPTV source yet, so there are no logins to share.
        } else if (sync.logins == "yes" && sync.passphrase.isEmpty()) {
            SettingRow("Enter your sync passphrase", modifier = Modifier.focusRequester(fr("sync-pass")),
                subtitle = "Needed to share and read your IPTV logins. Until then only the rest syncs.") {
                // Starts the sharing flow, which is the same call the "pass" choice below makes.
                controller.startSharingLogins()
            }
        } else if (sync.sharesLogins) {
            // "auto" means shared without a passphrase; any other sharing value shows as "Shared".
            val protection = if (sync.logins == "auto") "Shared, no passphrase" else "Shared"
            // "keep" is preselected, and only "stop" calls stopSharingLogins.
            ValueRow("IPTV logins", protection, modifier = Modifier.focusRequester(fr("sync-logins")),
                subtitle = if (sync.logins == "auto")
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
            // "no" is preselected and does nothing. "pass" starts the passphrase flow and "auto"
            // shares without one.
            ValueRow("IPTV logins", "Not shared", modifier = Modifier.focusRequester(fr("sync-logins")),
                subtitle = "Each TV needs your IPTV username and password typed once. Choose to share them to skip that.",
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
        // syncNow is called with true each time the row is pressed.
        SettingRow("Sync now",
            Modifier.focusRequester(fr("sync-now")),
            "Sends this TV's profiles, favorites and positions to your " + controller.cloudName +
                " and brings in what other TVs saved") { controller.syncNow(true) }
        // The toggle passes its new value straight to setAutoSync.
        ToggleRow("Sync automatically", sync.auto, { controller.setAutoSync(it) },
            Modifier.focusRequester(fr("sync-auto")),
            subtitle = "At start and shortly after you change something")
        // Drawn as a danger row. disconnectCloud is called with no confirmation dialog.
        SettingRow("Disconnect",
            Modifier.focusRequester(fr("sync-off")),
            subtitle = "Stops syncing. Profiles stay on this TV and the files stay in your Drive.",
            danger = true) { controller.disconnectCloud() }
    } else {
        // Not connected: a read-only explanation plus any problem message from the controller.
        GroupLabel("Status")
        ReadRow("Not connected",
            "Connect your Google Drive or Dropbox and any TV you sign in on shows the same profiles, favorites, kids rules and \"continue watching\". Selnovan keeps its files in YOUR cloud (a folder called \"Selnovan Sync\" in Google Drive, or the app folder in Dropbox).",
            modifier = Modifier.focusRequester(fr("sync-status")))
        // Labelled "Problem" here, where the connected view labels the same message "Note".
        controller.cloudMessage?.let { InfoRow("Problem", it) }
    }
    // The heading is always shown, even when the connectors below are hidden.
    GroupLabel("Cloud account")
    // The connectors are offered only while no cloud is connected.
    if (!connected) {
        // Disabled with an explanation when the controller reports Google Drive as not available.
        SettingRow("Google Drive", modifier = Modifier.focusRequester(fr("cloud-google")),
            subtitle = if (controller.cloudAvailable) "Shows a code; you type it on your phone"
                else "Not set up in this build",
            enabled = controller.cloudAvailable) { controller.startCloudLogin() }
    }
    // Same rule as above, using the controller's Dropbox availability.
    if (!connected) {
        SettingRow("Dropbox", modifier = Modifier.focusRequester(fr("cloud-dropbox")),
            subtitle = if (controller.dropboxAvailable) "Scan a QR code, then type the code Dropbox shows (long)"
                else "Not set up in this build",
            enabled = controller.dropboxAvailable) { controller.startDropboxLogin() }
    }
    // The rows from here on are static explanations.
    GroupLabel("How it works")
    ReadRow("Your own cloud, nothing on our side",
        "Pick your cloud on a new TV, approve the short code once on your phone, and Selnovan keeps one small private file in YOUR drive. There is no Selnovan server and no Selnovan account.")
    ReadRow("What goes with you from TV to TV",
        "Profiles and their PINs (stored scrambled, never as the PIN itself), favorites, blocked items, kids rules, and where you stopped in movies, shows and books. Settings that depend on the TV, such as decoder, buffer and sound, stay on each TV.")
    ReadRow("One profile, one TV at a time",
        "Each profile is saved on its own, so two people can watch their own profiles on two TVs without overwriting each other. Switch TVs and you carry on where you stopped.")
    // Login-related explanations are shown only when at least one provider exists.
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

@Composable
private fun AboutSection(
    controller: AppController,
    focus: (String) -> FocusRequester,
    askPick: (String, String, List<Choice>, String, String?, (String) -> Unit) -> Unit,
) {
    // The context is used for the package version, the cache folders and the image loader.
    val ctx = LocalContext.current
    // Remembered with no key, so the version is looked up once per visit to this section.
    val version = remember {
        // A failed lookup or a null version name both show "?".
        runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "?"
    }
    GroupLabel("Selnovan")
    InfoRow("Version", version)
    // Counts of configured providers and profiles.
    InfoRow("Providers", controller.config.providers.size.toString())
    InfoRow("Profiles", controller.config.profiles.size.toString())

    // Update rows are only shown while the server is on.
    if (controller.serverOn) {
        GroupLabel("Updates")
        // Zero means never checked. Otherwise the date uses the same format rule as the sync date.
        val checked = controller.config.lastUpdateCheckMs
        SettingRow(
            title = "Check for updates",
            modifier = Modifier.focusRequester(focus("updatecheck")),
            subtitle = if (checked == 0L) "Not checked yet"
            else "Last checked " + SimpleDateFormat(
                if (controller.config.clock24) "d MMM HH:mm" else "d MMM h:mm a", Locale.getDefault()
            ).format(Date(checked)),
            onClick = { controller.checkForUpdate(true) },
        )
        // The toggle writes `autoUpdate` through updateConfig.
        ToggleRow(
            title = "Check automatically",
            subtitle = "Looks quietly for a new version when the app opens. You are only asked if there is one.",
            checked = controller.config.autoUpdate,
            onChange = { v -> controller.updateConfig { it.copy(autoUpdate = v) } },
            modifier = Modifier.focusRequester(focus("updateauto")),
        )
    }

    GroupLabel("Network")
    // Only sets a controller flag; the speed test itself is not shown here.
    SettingRow(
        title = "Speed test",
        subtitle = "Measures the internet speed of this device and says what it is good for",
        onClick = { controller.speedTestOpen = true },
        modifier = Modifier.focusRequester(focus("speedtest")),
    )

    GroupLabel("Storage")
    // The app's cache directory; its total file size is shown as saved pictures.
    val cacheDir = ctx.cacheDir
    // Bumped after clearing pictures. Both sizes below are keyed on it, so they are measured
    // again.
    var cacheTick by remember { mutableStateOf(0) }
    // Walks every file under the cache folder and adds up their lengths. It runs again only when
    // cacheTick changes.
    val pictureBytes = remember(cacheTick) {
        cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }
    // List caches live under files/cache.
    val listCacheBytes = remember(cacheTick) {
        // Measures the lists under files/cache the same way.
        java.io.File(ctx.filesDir, "cache").walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }
    // Uses decimal megabytes, rounded. For example, 1,234,567,890 bytes shows as "1235 MB".
    InfoRow("Saved pictures (max 500 MB)", "%.0f MB".format(pictureBytes / 1_000_000.0))
    InfoRow("Saved channel and movie lists", "%.0f MB".format(listCacheBytes / 1_000_000.0))
    // Clears both of Coil's singleton caches, memory and disk, then bumps cacheTick so the size
    // shown is measured again.
    SettingRow(
        title = "Clear saved pictures",
        subtitle = "They download again when needed. Your settings and lists stay.",
        onClick = {
            val loader = coil3.SingletonImageLoader.get(ctx)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
            cacheTick++
            controller.toast("Saved pictures cleared")
        },
        modifier = Modifier.focusRequester(focus("clearpics")),
    )

    GroupLabel("Reset")
    // The reset asks first, with "no" preselected, so an accidental OK keeps the settings.
    SettingRow(
        title = "Restore default settings",
        subtitle = "Sounds, playback and display go back to normal. " +
            "Providers, profiles and favourites stay.",
        danger = true,
        onClick = {
            askPick(
                "reset",
                "Restore default settings?",
                listOf(Choice("no", "Keep my settings"), Choice("yes", "Yes, restore defaults")),
                "no",
                null,
            ) { k ->
                if (k == "yes") {
                    // Only the sound, playback and display fields take their defaults; sources,
                    // profiles, sync, favourites, languages, the adult PIN and the install stay.
                    controller.updateConfig { c ->
                        val d = AppConfig()
                        // `d` is a fresh default AppConfig, and only the fields named here are
                        // copied from it. A new sound, playback or display field is reset only if
                        // it is added to this list.
                        c.copy(
                            navSounds = d.navSounds, navSoundVolume = d.navSoundVolume,
                            previewEnabled = d.previewEnabled, previewSound = d.previewSound,
                            previewDelayMs = d.previewDelayMs, decoder = d.decoder, streamFormat = d.streamFormat,
                            bufferMode = d.bufferMode, nextEpisodeLeadSec = d.nextEpisodeLeadSec,
                            subtitleSize = d.subtitleSize, subtitleColor = d.subtitleColor, subtitleBg = d.subtitleBg,
                            clock24 = d.clock24, screensaverMin = d.screensaverMin,
                            screensaverSource = d.screensaverSource,
                        )
                    }
                    // The toast shows only after the config update has been called.
                    controller.toast("Settings restored")
                }
            }
        },
        modifier = Modifier.focusRequester(focus("reset")),
    )
}

// Labels

private fun browseLabel(b: BrowseStart) = when (b) {
    // A `when` used as an expression must cover every BrowseStart constant, so a new constant will
    // not compile until it gets a label here.
    BrowseStart.FAVORITES -> "Favorites"
    BrowseStart.COUNTRY -> "Countries"
    BrowseStart.TYPE -> "Types"
}

/**
 * Any value other than 1 or 2 shows as "High", including 0 or a value from an older config.
 */
private fun volumeLabel(v: Int) = when (v) { 1 -> "Low"; 2 -> "Medium"; else -> "High" }

/**
 * Exhaustive over BufferMode, so a new mode also needs a label here.
 */
private fun bufferLabel(b: BufferMode) = when (b) {
    BufferMode.FAST -> "Fast start"
    BufferMode.BALANCED -> "Balanced"
    BufferMode.STABLE -> "Stable"
}

/**
 * Each buffer mode's note is shown under its choice in the buffer picker.
 */
private fun bufferNote(b: BufferMode) = when (b) {
    BufferMode.FAST -> "Starts quickly, may stutter on a weak connection"
    BufferMode.BALANCED -> "A good mix (recommended)"
    BufferMode.STABLE -> "Starts a little slower, fewer stutters"
}

private fun refreshLabel(h: Int) = when (h) {
    0 -> "Only when I ask"
    24 -> "Every day"
    72 -> "Every 3 days"
    else -> "Every $h hours"
}
